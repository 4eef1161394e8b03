/*
 * Builds the app's top-level screen by stacking a dark full-screen background, the content of the
 * selected tab, an optional banner for a round in progress and a bottom tab bar. RootScreen keeps
 * the selected tab as local state. GolfTabBar reports taps back through onSelect, and the banner's
 * tap sets the tab to PLAY. The friends and active-round flows from the store, and the sign-in
 * flow, are collected as state, so the badge and banner recompose when they change. Each tab
 * change while signed in starts a refresh from Firebase.
 */
package com.welviren.golfsimple

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.GolfCourse
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.features.friends.FriendsTab
import com.welviren.golfsimple.features.history.HistoryTab
import com.welviren.golfsimple.features.home.HomeTab
import com.welviren.golfsimple.features.play.PlayTab
import com.welviren.golfsimple.features.settings.SettingsTab
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

import kotlinx.coroutines.launch

/**
 * List order sets the left-to-right order of the bar. Each label is used both as visible text and
 * as the icon's content description.
 */
private val tabs = listOf(
    TabItem(AppTab.HOME,     Icons.Default.Home,       "Home"),
    TabItem(AppTab.PLAY,     Icons.Default.GolfCourse,  "Play"),
    TabItem(AppTab.HISTORY,  Icons.Default.History,    "History"),
    TabItem(AppTab.FRIENDS,  Icons.Default.People,     "Friends"),
    TabItem(AppTab.SETTINGS, Icons.Default.Settings,   "Settings"),
)

@Composable
fun RootScreen(store: AppDataStore, authManager: AuthenticationManager) {
    val scope = rememberCoroutineScope()
    // Starts on HOME and is held with remember, so it lasts only while RootScreen stays in
    // composition.
    var selectedTab by remember { mutableStateOf(AppTab.HOME) }
    val friends by store.friends.collectAsState()
    val activeRound by store.activeRound.collectAsState()
    val isAuthenticated by authManager.isAuthenticated.collectAsState()
    // Only incoming requests count. One pending request the user sent gives false, and one pending
    // request from someone else gives true.
    val hasPendingRequests = friends.any {
        it.status == FriendStatus.PENDING && !it.initiatedByMe
    }

    // Refresh on every tab change while signed in
    LaunchedEffect(selectedTab) {
        // isAuthenticated is read when the effect starts, and the effect is keyed only on
        // selectedTab. Signing in does not refresh by itself; the next tab change does. The effect
        // also runs on first composition, so HOME refreshes at start when signed in.
        if (isAuthenticated) {
            // Launched in the composition scope rather than the effect's own coroutine. A quick
            // second tab change restarts the effect without cancelling a refresh already running.
            scope.launch { store.refreshFromFirebase() }
        }
    }

    // Children of this Box are drawn in order, so the tab bar sits over the banner, which sits
    // over the tab content.
    Box(modifier = Modifier.fillMaxSize()) {

        // ── Full-screen background ───────────────────────────────────────────────
        Surface(modifier = Modifier.fillMaxSize(), color = GDark) {}

        // ── Tab content — padded above the fixed bottom tab bar ──────────────────
        Box(modifier = Modifier.fillMaxSize().padding(bottom = 72.dp)) {
            // Only the selected tab is composed. Switching away removes the others from
            // composition along with any state they remember.
            when (selectedTab) {
                AppTab.HOME     -> HomeTab(store)
                AppTab.PLAY     -> PlayTab(store)
                AppTab.HISTORY  -> HistoryTab(store)
                AppTab.FRIENDS  -> FriendsTab(store)
                // Settings is the only tab that also receives the authentication manager.
                AppTab.SETTINGS -> SettingsTab(store, authManager)
            }
        }

        // ── Floating round banner (floats above tab bar, off Play tab) ──────────
        if (activeRound != null && selectedTab != AppTab.PLAY) {
            // Padded 120dp from the bottom so the banner clears the 72dp reserved for the bar.
            // Tapping it switches to PLAY, where the condition above hides it.
            ActiveRoundBanner(
                onTap = { selectedTab = AppTab.PLAY },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 120.dp)
                    .padding(horizontal = 16.dp)
            )
        }

        // ── Fixed bottom tab bar ─────────────────────────────────────────────────
        GolfTabBar(
            tabs = tabs,
            selected = selectedTab,
            onSelect = { selectedTab = it },
            showBadge = hasPendingRequests,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

// ── Bottom tab bar ────────────────────────────────────────────────────────────
@Composable
private fun GolfTabBar(
    tabs: List<TabItem>,
    selected: AppTab,
    onSelect: (AppTab) -> Unit,
    showBadge: Boolean,
    modifier: Modifier = Modifier
) {
    // Surface places its content in a Box, so the divider and the Row overlap. The divider draws
    // as a thin line along the top edge.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = GCard,
    ) {
        // Top border
        HorizontalDivider(thickness = 0.5.dp, color = GBorder)

        // navigationBarsPadding adds the system navigation bar inset below the items, so the bar's
        // background extends under that area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // isSelected drives both the icon tint and the label colour, so exactly one item shows
            // GGreen at a time.
            tabs.forEach { item ->
                val isSelected = selected == item.tab
                // weight(1f) splits the width evenly, one fifth per tab. clickable comes before
                // padding, so the padded area also accepts taps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onSelect(item.tab) }
                        .padding(top = 12.dp, bottom = 16.dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Icon with optional badge dot
                        Box {
                            Icon(
                                item.icon,
                                contentDescription = item.label,
                                modifier = Modifier.size(22.dp),
                                tint = if (isSelected) GGreen else GSubtext
                            )
                            // Red badge dot for pending friend requests
                            if (item.tab == AppTab.FRIENDS && showBadge) {
                                // An 8dp dot aligned to the icon's top-right corner and shifted
                                // 2dp right and 2dp up, so it overlaps the corner. It appears only
                                // on FRIENDS when showBadge is true.
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .align(Alignment.TopEnd)
                                        .offset(x = 2.dp, y = (-2).dp)
                                        .background(Color.Red, CircleShape)
                                )
                            }
                        }

                        // Fixed 4dp gap between icon and label.
                        Spacer(modifier = Modifier.height(4.dp))

                        Text(
                            text = item.label,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            color = if (isSelected) GGreen else GSubtext
                        )
                    }
                }
            }
        }
    }
}

// ── Floating active round banner ──────────────────────────────────────────────
@Composable
private fun ActiveRoundBanner(onTap: () -> Unit, modifier: Modifier = Modifier) {
    // Both animations share one infinite transition and the same 1500ms reversing spec, so they
    // stay in step. As the halo grows from 1 to 1.4 times its size it fades from opaque to
    // invisible, then both run back.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.4f,
        animationSpec = infiniteRepeatable(tween(1500, easing = EaseInOut), RepeatMode.Reverse),
        label = "scale"
    )
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(1500, easing = EaseInOut), RepeatMode.Reverse),
        label = "alpha"
    )

    // The whole card is the tap target; onTap comes from RootScreen and sets the selected tab to
    // PLAY.
    Card(
        onClick = onTap,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GCard),
        border = BorderStroke(1.dp, GGreen)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pulsing dot
            Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                // Scale and alpha are applied inside graphicsLayer, so the halo can grow past its
                // 24dp box without changing layout. Reading the animated values in this block
                // avoids recomposing every frame.
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .graphicsLayer {
                            scaleX = pulseScale
                            scaleY = pulseScale
                            alpha = pulseAlpha
                        }
                        .clip(CircleShape)
                        .background(GGreen.copy(alpha = 0.3f))
                )
                // A solid 10dp core drawn over the halo. It is not animated, so the dot's centre
                // stays visible while the halo pulses.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(GGreen)
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text take the remaining width, which pins the chevron to the
            // right edge.
            Text(
                "Round in progress — tap to continue",
                modifier = Modifier.weight(1f),
                color = GText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Decorative, so no content description; the text already describes the action.
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = GSubtext
            )
        }
    }
}
