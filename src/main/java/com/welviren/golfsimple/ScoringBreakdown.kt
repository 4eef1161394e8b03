/*
 * Mutable counters tallying holes per scoring result, each starting at zero.
 */
package com.welviren.golfsimple

data class ScoringBreakdown(
    var aces: Int = 0,
    var albatrosses: Int = 0,
    var eagles: Int = 0,
    var birdies: Int = 0,
    var pars: Int = 0,
    var bogeys: Int = 0,
    var doubles: Int = 0,
    var worse: Int = 0
)
