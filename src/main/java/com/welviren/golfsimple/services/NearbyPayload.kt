package com.welviren.golfsimple.services

/**
 * Handicap is null when unknown.
 */
data class NearbyPayload(
    val userId:        String,
    val name:          String,
    val friendCode:    String,
    val city:          String,
    val handicapIndex: Double?,
)
