/*
 * Lists score categories relative to par, plus one for unplayed holes.
 */
package com.welviren.golfsimple

enum class ScoreColor {
    EAGLE, BIRDIE, PAR, BOGEY, DOUBLE, WORSE, UNPLAYED
}
