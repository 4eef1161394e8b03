/*
 * Holds the fixed composable pieces of the friend detail screen as lambdas in one singleton, so
 * each use passes the same instance instead of building a new one. The receiver type decides where
 * each piece fits: RowScope content goes into row-based slots such as button bodies, ColumnScope
 * into GCard, LazyItemScope into lazy list items, and plain lambdas into icon slots.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

internal object FriendDetailSlots {
    // Back navigation icon
    internal val backIcon: @Composable() (() -> Unit) = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = GText)
    }

    /**
     * The icon has no content description because the Text beside it already names the action, so
     * accessibility services announce it once.
     */
    internal val compareButtonContent: @Composable() (RowScope.() -> Unit) = {
        Icon(Icons.Filled.Compare, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        Text("Compare best round scorecards", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The ColumnScope receiver lets noRoundsCard hand this straight to GCard as content;
     * fillMaxWidth with centred alignment keeps the message in the middle of the card.
     */
    internal val noRoundsText: @Composable() ColumnScope.() -> Unit = {
        Text(
            "No completed rounds yet",
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = GSubtext,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }

    // Card shown when there are no completed rounds
    internal val noRoundsCard: @Composable() LazyItemScope.() -> Unit = {
        GCard(content = noRoundsText)
    }

    /**
     * Adds 60 dp of empty space after the last item of a lazy list.
     */
    internal val bottomSpacer: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(60.dp))
    }

    /**
     * Same icon, description and tint as backIcon, but a separate instance.
     */
    internal val backIconAlt: @Composable() (() -> Unit) = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = GText)
    }

    internal val restorePurchasesLabel: @Composable() RowScope.() -> Unit = {
        Text("Restore Purchases", color = GSubtext, fontSize = 14.sp)
    }
}
