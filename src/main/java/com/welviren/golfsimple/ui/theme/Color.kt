/*
 * Declares the app's colors as top-level Compose Color constants in three groups: a general dark
 * palette, a navy scorecard palette and one color per score result. Theme.kt maps several general
 * colors, plus ScoreBogey, into the Material color scheme; the rest are not used there.
 */
package com.welviren.golfsimple.ui.theme

import androidx.compose.ui.graphics.Color

val GGreen         = Color(0xFF21B05E)
val GGold          = Color(0xFFEBC747)
val GDark          = Color(0xFF12141A)
val GCard          = Color(0xFF1F242B)
val GBorder        = Color(0xFF38404D)
val GText          = Color(0xFFEBF0F5)
val GSubtext       = Color(0xFF8C99AB)
val GTextSubtle    = Color(0xFF7D8A9C)
val GTextMuted     = Color(0xFF6B7788)

val ForestGreen    = Color(0xFF243530)

// Navy scorecard palette
val GNavy          = Color(0xFF0A1930)
val GNavyMid       = Color(0xFF132A4A)
val GSheet         = Color(0xFF0F2240)
val GScorecardRow  = Color(0xFF16305A)
val GScorecardAlt  = Color(0xFF1C3968)
val GBlue          = Color(0xFF5B9BF0)
val GCyan          = Color(0xFF3FD3E0)
val GTextDim       = Color(0xFFA6B4C8)
val GTextFaint     = Color(0xFF7284A0)

// Score colors
val ScoreEagle     = Color(0xFFF5CC1A)  // gold
/**
 * Shares GGreen's value, so changing GGreen also recolors birdies and the theme's primary.
 */
val ScoreBirdie    = GGreen
val ScorePar       = Color(0xFF4080EB)
val ScoreBogey     = Color(0xFFEB6640)
val ScoreDouble    = Color(0xFFD92E2E)
// +3 or worse
val ScoreWorse     = Color(0xFF991414)
