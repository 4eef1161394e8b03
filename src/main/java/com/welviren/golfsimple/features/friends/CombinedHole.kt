package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.HoleScore

// ── Combined-score row model ──────────────────────────────────────────────────

/** A single hole in the combined view — either player's score may be absent. */
internal data class CombinedHole(
    val num:         Int,
    val myScore:     HoleScore?,
    val friendScore: HoleScore?,
) {
    /**
     * Your own score's par wins over the friend's; if neither player has this hole, par falls back
     * to 4.
     */
    val par:     Int  get() = myScore?.par ?: friendScore?.par ?: 4
    val yardage: Int? get() = myScore?.yardage ?: friendScore?.yardage
}
