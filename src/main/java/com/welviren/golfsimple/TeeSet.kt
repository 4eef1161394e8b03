/*
 * Describes one tee set and derives its par, yardage and completeness from optional hole data.
 */
package com.welviren.golfsimple

data class TeeSet(
    val teeName: String = "Unknown",
    val courseRating: Double? = null,
    val slopeRating: Int? = null,
    val holes: List<HoleData>? = null
) {
    val id: String get() = teeName

    // Falls back to a par of 72 when no hole data is present
    val totalPar: Int
        get() = holes?.takeIf { it.isNotEmpty() }?.sumOf { it.par } ?: 72

    /**
     * Missing yardages add zero, and null or empty holes give 0.
     */
    val totalYards: Int
        get() = holes?.takeIf { it.isNotEmpty() }?.sumOf { it.yardage ?: 0 } ?: 0

    val hasCompleteData: Boolean
        get() {
            val holeList = holes ?: return false
            // Needs exactly 18 holes, each with a yardage and a par above zero.
            return holeList.size == 18 && holeList.all { it.yardage != null && it.par > 0 }
        }
}
