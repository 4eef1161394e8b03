/*
 * Immutable record pairing a round's differential with handicapAfter, where delta is nullable.
 */
package com.welviren.golfsimple.features.home

data class HandicapTrendPoint(
    val roundId: String,
    val date: Long,
    val courseName: String,
    val differential: Double,
    val handicapAfter: Double,
    val delta: Double?,
)
