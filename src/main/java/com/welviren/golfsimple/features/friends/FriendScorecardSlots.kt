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

/**
 * Every lambda here is fixed content built once and shared.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsFriendScorecardViewsKt {
    internal val `lambda$-1772133952`: @Composable() (() -> Unit) = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = GText)
    }

    internal val `lambda$2037033268`: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(60.dp))
    }

    // Empty slot content
    internal val `lambda$132041050`: @Composable() (() -> Unit) = {}

    /**
     * This repeats the earlier back icon as its own instance, so keep the two in step by hand.
     */
    internal val `lambda$934604376`: @Composable() (() -> Unit) = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = GText)
    }

    /**
     * This is a blank 60 dp list item that draws nothing and only adds space.
     */
    internal val `lambda$841337059`: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(60.dp))
    }

    // Empty slot content
    internal val `lambda$-1546030061`: @Composable() (() -> Unit) = {}
}
