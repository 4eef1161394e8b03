/*
 * Pairs an AppTab with the icon and label shown for it.
 */
package com.welviren.golfsimple

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(
    val tab: AppTab,
    val icon: ImageVector,
    val label: String
)
