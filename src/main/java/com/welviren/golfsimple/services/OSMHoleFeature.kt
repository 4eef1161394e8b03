/*
 * A hole feature: a type string and its polygon as number lists.
 */
package com.welviren.golfsimple.services

data class OSMHoleFeature(
    val type: String,
    val polygon: List<List<Double>>
)
