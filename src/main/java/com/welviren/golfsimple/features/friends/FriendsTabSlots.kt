/*
 * Collects the fixed composable pieces of the friends tab, the add-friend flow and friend request
 * rows as lambdas in a singleton, so each use passes one shared instance. RowScope lambdas fill
 * button bodies and the swipe background, plain lambdas fill icon, divider and placeholder slots,
 * and the LazyItemScope spacer ends the list. Icons shown beside a Text carry no content
 * description, while icon-only ones do, so each control is announced once.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.ScoreBogey

internal object FriendsTabSlots {
    /**
     * White 18 dp icon, 8 dp gap and white label; sendRequestButtonContent repeats exactly this
     * layout and text.
     */
    internal val addFriendButtonContent: @Composable() (RowScope.() -> Unit) = {
        Icon(Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("Add Friend", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * 0.5 dp keeps this divider thinner than the 1 dp HorizontalDivider default.
     */
    internal val hairline: @Composable() (() -> Unit) = {
        HorizontalDivider(thickness = 0.5.dp, color = GBorder)
    }

    /**
     * Icon-only control, so it carries the Clear description that the icon in clearButtonContent
     * leaves out.
     */
    internal val clearCodeIcon: @Composable() (() -> Unit) = {
        Icon(Icons.Filled.Close, contentDescription = "Clear", modifier = Modifier.size(18.dp), tint = GSubtext)
    }

    // Background shown behind a friend row while swiping to remove it
    internal val swipeToRemoveBackground: @Composable() (RowScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(ScoreBogey)
                .padding(end = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The Box clips before painting ScoreBogey, so the fill keeps 12 dp rounded corners,
            // and pads only after the background, so the fill spans the whole row while this icon
            // sits 20 dp in from the right edge where CenterEnd places it.
            Icon(Icons.Filled.Delete, contentDescription = "Remove", modifier = Modifier.size(24.dp), tint = Color.White)
        }
    }

    /**
     * 80 dp of empty space after the last friends list item, 20 dp more than the friend detail
     * lists use.
     */
    internal val bottomSpacer: @Composable() LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }

    /**
     * No colour is set, so the text takes the content colour that the enclosing button provides.
     */
    internal val declineButtonContent: @Composable() RowScope.() -> Unit = {
        Text("Decline", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val acceptButtonContent: @Composable() RowScope.() -> Unit = {
        Text("Accept", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * No size modifier, so the icon draws at Icon's default size, larger than the 18 dp clear
     * icon.
     */
    internal val closeIcon: @Composable() (() -> Unit) = {
        Icon(Icons.Filled.Close, contentDescription = "Close", tint = GSubtext)
    }

    internal val friendCodePlaceholder: @Composable() (() -> Unit) = {
        Text("e.g. AB123", color = GSubtext, fontSize = 18.sp)
    }

    /**
     * A lighter variant: 14 dp icon, 4 dp gap and subtext grey rather than white.
     */
    internal val clearButtonContent: @Composable() RowScope.() -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(14.dp), tint = GSubtext)
        Spacer(Modifier.width(4.dp))
        Text("Clear", color = GSubtext, fontSize = 14.sp)
    }

    internal val sendRequestButtonContent: @Composable() (RowScope.() -> Unit) = {
        Icon(Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("Add Friend", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Text only at 13 sp, a more compact label than the full Add Friend content.
     */
    internal val addNearbyButtonContent: @Composable() (RowScope.() -> Unit) = {
        Text("Add", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
