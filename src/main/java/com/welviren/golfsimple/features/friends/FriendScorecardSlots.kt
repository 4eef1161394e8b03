/*
 * Keeps the reusable composable slots for the friend round detail and comparison screens as vals
 * in one object, so every use receives the same lambda instance; each slot for one screen has an
 * identical twin for the other.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welviren.golfsimple.ui.theme.GText

internal object FriendScorecardSlots {
    /**
     * Back arrow in the theme text colour; comparisonBackIcon draws exactly the same icon.
     */
    internal val roundDetailBackIcon: @Composable() (() -> Unit) = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = GText)
    }

    /**
     * 60 dp of trailing space for a lazy list; bottomSpacerAlt is an identical copy.
     */
    internal val bottomSpacer: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(60.dp))
    }

    // Empty slot content
    internal val emptySlot: @Composable() (() -> Unit) = {}

    internal val comparisonBackIcon: @Composable() (() -> Unit) = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = GText)
    }

    internal val bottomSpacerAlt: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(60.dp))
    }

    // Empty slot content
    internal val emptySlotAlt: @Composable() (() -> Unit) = {}
}
