/*
 * Pairs a course's id and name with my best and a friend's best scores and rounds.
 */
package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.GolfRound

internal data class SharedCourse(
    val id: String,
    val name: String,
    val myBest: Int,
    val friendBest: Int,
    val myBestRound: GolfRound,
    val friendBestRound: GolfRound
)
