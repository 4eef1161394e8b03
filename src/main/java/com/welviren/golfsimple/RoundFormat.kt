/*
 * Names the three round formats and maps each to its hole numbers, hole count and two display
 * strings.
 */
package com.welviren.golfsimple

enum class RoundFormat(val label: String) {
    EIGHTEEN("18 Holes"),
    FRONT9("Front 9"),
    BACK9("Back 9");

    /**
     * Ranges are 1-based hole numbers, and each range's size equals holeCount.
     */
    val holes: IntRange
        get() = when (this) {
            EIGHTEEN -> 1..18
            FRONT9 -> 1..9
            BACK9 -> 10..18
        }

    val holeCount: Int
        get() = when (this) {
            EIGHTEEN -> 18
            FRONT9, BACK9 -> 9
        }

    val formatDisplayName: String
        get() = when (this) {
            EIGHTEEN -> "18 holes"
            FRONT9 -> "Front 9"
            BACK9 -> "Back 9"
        }
}
