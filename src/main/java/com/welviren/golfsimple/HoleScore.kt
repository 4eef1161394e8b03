/*
 * A result on one hole, with relative-to-par values derived from strokes. Until strokes is set,
 * toPar and scoreName are null and scoreColor is UNPLAYED.
 */
package com.welviren.golfsimple

data class HoleScore(
    val hole: Int,
    val par: Int,
    val yardage: Int? = null,
    val handicap: Int? = null,
    val strokes: Int? = null,
    val putts: Int? = null,
    val fairwayHit: Boolean? = null,
    val girHit: Boolean? = null,
    val penaltyStrokes: Int = 0
) {
    val id: Int get() = hole

    val toPar: Int? get() = strokes?.let { it - par }

    val scoreName: String?
        get() = toPar?.let {
            when {
                // Any score two or more under par is labelled Eagle; four or more over shows as a
                // signed number, e.g. "+4".
                it < -1  -> "Eagle"
                it == -1 -> "Birdie"
                it == 0  -> "Par"
                it == 1  -> "Bogey"
                it == 2  -> "Double"
                it == 3  -> "Triple"
                else     -> "+$it"
            }
        }

    val scoreColor: ScoreColor
        get() {
            val tp = toPar ?: return ScoreColor.UNPLAYED
            return when {
                // Colours are coarser than names: triple bogey and anything worse all map to
                // WORSE.
                tp < -1  -> ScoreColor.EAGLE
                tp == -1 -> ScoreColor.BIRDIE
                tp == 0  -> ScoreColor.PAR
                tp == 1  -> ScoreColor.BOGEY
                tp == 2  -> ScoreColor.DOUBLE
                else     -> ScoreColor.WORSE
            }
        }
}
