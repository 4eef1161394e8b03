/*
 * Holds the user's profile, with every field defaulted for no-argument construction.
 */
package com.welviren.golfsimple

data class Player(
    val name: String = "GolfSimple",
    val handicapIndex: Double = 0.0,
    val recentRounds: List<String> = emptyList(),
    val friendCode: String = "",
    val city: String = ""
)
