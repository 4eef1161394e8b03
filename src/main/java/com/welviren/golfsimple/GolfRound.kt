/*
 * Stores one golf round's hole-by-hole scores and computes totals, nine-hole splits, per-outcome
 * counts and a handicap differential from them. Each derived value is a getter recomputed from the
 * scores list on every access. Holes with null strokes count as unplayed: they add zero strokes,
 * and their par is left out. The nine-hole splits depend on roundFormat, and differentialString
 * shows handicapDifferential only once the round is completed.
 */
package com.welviren.golfsimple

import java.util.UUID

data class GolfRound(
    val id: String = UUID.randomUUID().toString(),
    val courseID: String,
    val courseName: String,
    val courseLocation: String = "",
    val teeSet: String,
    val courseRating: Double,
    val slopeRating: Int,
    val date: Long = System.currentTimeMillis(),
    val scores: List<HoleScore>,
    val roundFormat: RoundFormat = RoundFormat.EIGHTEEN,
    val weather: String = "",
    val notes: String = "",
    val isCompleted: Boolean = false,
    val currentHole: Int = 1,
    val otherPlayers: List<OtherPlayer> = emptyList(),
    val syncedToFirebase: Boolean = true
) {
    val totalStrokes: Int get() = scores.sumOf { it.strokes ?: 0 }
    /**
     * Only played holes add par, so totalToPar is fair mid-round; for example, strokes 4,5,3
     * against pars 4,4,3 with the other holes unplayed give +1.
     */
    val totalPar: Int get() = scores.filter { it.strokes != null }.sumOf { it.par }
    val totalToPar: Int get() = totalStrokes - totalPar
    /**
     * The first nine list entries form the front nine; in any other format, the whole round is the
     * front nine and the back nine is 0.
     */
    val frontNine: Int get() = if (roundFormat == RoundFormat.EIGHTEEN) scores.take(9).sumOf { it.strokes ?: 0 } else totalStrokes
    val backNine: Int get() = if (roundFormat == RoundFormat.EIGHTEEN) scores.drop(9).sumOf { it.strokes ?: 0 } else 0
    val frontPar: Int get() = if (roundFormat == RoundFormat.EIGHTEEN) scores.take(9).filter { it.strokes != null }.sumOf { it.par } else totalPar
    val backPar: Int get() = if (roundFormat == RoundFormat.EIGHTEEN) scores.drop(9).filter { it.strokes != null }.sumOf { it.par } else 0
    val holesPlayed: Int get() = scores.count { it.strokes != null }

    val scoringBreakdown: ScoringBreakdown get() {
        val bd = ScoringBreakdown()
        scores.forEach { s ->
            val strokes = s.strokes ?: return@forEach
            val diff = strokes - s.par
            when {
                // The ace is tested first, so a one on a par 3 counts as an ace, not an eagle.
                strokes == 1 -> bd.aces++
                diff <= -3 -> bd.albatrosses++
                diff == -2 -> bd.eagles++
                diff == -1 -> bd.birdies++
                diff == 0 -> bd.pars++
                diff == 1 -> bd.bogeys++
                diff == 2 -> bd.doubles++
                else -> bd.worse++
            }
        }
        return bd
    }

    val handicapDifferential: Double get() {
        // A non-positive slope returns 0.0 instead of dividing by zero.
        if (slopeRating <= 0) return 0.0
        // Non-eighteen rounds use half the course rating.
        val adjustedRating = if (roundFormat == RoundFormat.EIGHTEEN) courseRating else courseRating / 2.0
        // Example: 90 strokes, rating 72.0 and slope 130 give 18 × 113 / 130 ≈ 15.65.
        return (totalStrokes.toDouble() - adjustedRating) * 113.0 / slopeRating.toDouble()
    }

    val differentialString: String get() {
        // Incomplete rounds show a dash, not a partial differential.
        if (!isCompleted) return "–"
        val d = Math.round(handicapDifferential).toInt()
        // Rounding 15.65 gives "+16"; zero also gets a plus sign, giving "+0".
        return if (d >= 0) "+$d" else "$d"
    }
}
