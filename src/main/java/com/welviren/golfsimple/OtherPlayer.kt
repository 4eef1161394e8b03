/*
 * Keeps another player's per-hole scores, where null marks an unplayed hole, and totals them
 * overall, against par, or by nine.
 */
package com.welviren.golfsimple

import java.util.UUID

data class OtherPlayer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val userId: String? = null,
    val scores: List<Int?> = emptyList()
) {
    val isFriend: Boolean
        get() = userId != null

    fun totalStrokes(): Int = scores.filterNotNull().sum()

    // Only holes with a score count their par, so a partial card is compared on the holes played.
    fun totalToPar(holes: List<HoleScore>): Int {
        // Scores [4, null, 5] on pars 4, 3, 4 give 9 - 8 = 1.
        return totalStrokes() - holes.filterIndexed { i, _ -> scores.getOrNull(i) != null }.sumOf { it.par }
    }

    /**
     * Non-eighteen formats put the whole card in the front total and report zero for the back.
     */
    fun frontNine(format: RoundFormat): Int {
        return if (format == RoundFormat.EIGHTEEN) {
            scores.take(9).filterNotNull().sum()
        } else {
            totalStrokes()
        }
    }

    fun backNine(format: RoundFormat): Int {
        return if (format == RoundFormat.EIGHTEEN) {
            scores.drop(9).filterNotNull().sum()
        } else {
            0
        }
    }
}
