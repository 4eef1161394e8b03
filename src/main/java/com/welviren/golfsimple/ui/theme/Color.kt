package com.welviren.golfsimple.ui.theme

import androidx.compose.ui.graphics.Color

val GGreen         = Color(0xFF21B05E)
val GGold          = Color(0xFFEBC747)
val GDark          = Color(0xFF12141A)
val GCard          = Color(0xFF1F242B)
val GBorder        = Color(0xFF38404D)
val GText          = Color(0xFFEBF0F5)
val GSubtext       = Color(0xFF8C99AB)

val ForestGreen    = Color(0xFF243530)

// Score colors
val ScoreEagle     = Color(0xFFF5CC1A)  // gold
/**
 * Same value as GGreen, so birdies match the primary color.
 */
val ScoreBirdie    = Color(0xFF21B05E)
val ScorePar       = Color(0xFF4080EB)
/**
 * Theme.kt also uses this as the error color, so changing it restyles errors too.
 */
val ScoreBogey     = Color(0xFFEB6640)
val ScoreDouble    = Color(0xFFD92E2E)
// +3 or worse
val ScoreWorse     = Color(0xFF991414)
