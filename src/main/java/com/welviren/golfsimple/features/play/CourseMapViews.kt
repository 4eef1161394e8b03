package com.welviren.golfsimple.features.play

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── Shared small icons ────────────────────────────────────────────────────────

@Composable
internal fun resetIcon() = Icon(Icons.Filled.Refresh, "Reset", Modifier.size(16.dp), Color.White)

/**
 * Drawn at 14.dp, slightly under the 16.dp reset icon. "Full screen" is what screen readers
 * announce.
 */
@Composable
internal fun fullscreenIcon() = Icon(Icons.Filled.Fullscreen, "Full screen", Modifier.size(14.dp), Color.White)

/**
 * With no size modifier, this icon takes the Material default of 24.dp, the largest in this file.
 */
@Composable
internal fun closeIcon() = Icon(Icons.Filled.Close, "Close", tint = Color.White)
