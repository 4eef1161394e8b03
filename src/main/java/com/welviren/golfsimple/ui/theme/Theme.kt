/*
 * Wraps content in MaterialTheme with a dark Material 3 scheme built from the Color.kt constants
 * and the Typography from Type.kt, so anything inside reading MaterialTheme.colorScheme or
 * typography gets these values.
 */
package com.welviren.golfsimple.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Slots not set here keep darkColorScheme's defaults, and error reuses the bogey score color.
 */
private val GolfColorScheme = darkColorScheme(
    primary              = GGreen,
    onPrimary            = GDark,
    background           = GDark,
    surface              = GCard,
    onBackground         = GText,
    onSurface            = GText,
    secondary            = GGold,
    onSecondary          = GDark,
    surfaceVariant       = GCard,
    onSurfaceVariant     = GSubtext,
    outline              = GBorder,
    error                = ScoreBogey,
    onError              = GText,
)

@Composable
fun GolfSimpleTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = GolfColorScheme,
        typography  = Typography,
        content     = content
    )
}
