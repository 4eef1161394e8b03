/*
 * Turns score differentials into a handicap index and turns a stored index into a course handicap.
 * calculate is static and stores nothing; courseHandicap reads only the instance's index field.
 */
package com.welviren.golfsimple

data class HandicapIndex(
    val differentials: List<Double> = emptyList(),
    val index: Double = 0.0
) {
    companion object {
        fun calculate(from: List<Double>): Double {
            if (from.isEmpty()) return 0.0
            // Callers pass the 20 most recent differentials; take(20) only caps the count.
            val sorted = from.sorted().take(20)
            val count = sorted.size
            // With a single differential the result is that value minus 2, e.g. 15.0 gives 13.0,
            // with no 0.96 factor or rounding.
            if (count == 1) return sorted[0] - 2.0

            // Number of lowest differentials that are averaged
            val useCount = when (count) {
                in 2..5   -> 1
                in 6..8   -> 2
                in 9..10  -> 3
                in 11..12 -> 4
                in 13..14 -> 5
                in 15..16 -> 6
                17        -> 7
                18        -> 8
                19        -> 9
                else      -> 10
            }
            val avg = sorted.take(useCount).sum() / useCount
            // Example: six differentials give useCount 2; lowest 10.0 and 12.0 average 11.0, times
            // 0.96 is 10.56, rounded to tenths is 10.6.
            return Math.round(avg * 0.96 * 10.0) / 10.0
        }
    }

    /**
     * Example: index 10.0, slope 130, rating 71.5 gives 11.504 - 0.5 = 11.004, which rounds to 11.
     */
    fun courseHandicap(rating: Double, slope: Int): Int =
        Math.round((index * slope / 113.0) + (rating - 72.0)).toInt()
}
