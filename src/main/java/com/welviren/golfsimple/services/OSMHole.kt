/*
 * A hole's number, optional par and handicap, and its features.
 */
package com.welviren.golfsimple.services

data class OSMHole(
    val number: Int,
    val par: Int?,
    val handicap: Int?,
    val features: List<OSMHoleFeature>
)
