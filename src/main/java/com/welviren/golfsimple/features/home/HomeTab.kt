/*
 * Builds the Home tab: a scrolling dashboard of the player's handicap index, averages, best round,
 * recent to-par trend, scoring breakdown and newest rounds, plus three sub-screens reached from
 * it. HomeTab holds which screen is open in remembered state and picks among a round detail, the
 * handicap trend, advanced statistics and the dashboard. HomeList only raises callbacks that
 * change that state. Its figures come from AppDataStore, partly through collected flows and partly
 * through plain properties read during recomposition. Pull-to-refresh runs refreshHomeList in a
 * coroutine tied to the dashboard.
 */
package com.welviren.golfsimple.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.features.friends.FriendRoundCardContent
import com.welviren.golfsimple.features.friends.FriendRoundDetailScreen
import com.welviren.golfsimple.features.statistics.AdvancedStatsScreen
import com.welviren.golfsimple.features.statistics.combinedBreakdown
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.ScoringBreakdownCard
import com.welviren.golfsimple.shared.SectionHeader
import com.welviren.golfsimple.shared.StatPill
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GCard as GCardColor
import com.welviren.golfsimple.ui.theme.GGold
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

import kotlinx.coroutines.launch

@Composable
fun HomeTab(store: AppDataStore) {
    // For Detail only the round id is kept, and the round is looked up afresh in rounds on each
    // recomposition.
    var nav by remember { mutableStateOf<HomeNavState>(HomeNavState.List) }
    val rounds by store.rounds.collectAsState()
    val player by store.player.collectAsState()
    // One back lambda serves all three sub-screens, since each of them returns to the dashboard.
    val back = { nav = HomeNavState.List }

    // A Detail whose round is gone (deleted, or replaced by a sync) falls back to the list.
    val detail = (nav as? HomeNavState.Detail)?.let { d -> rounds.find { it.id == d.roundId } }
    when {
        // The cases are checked in order. A Detail whose round still exists wins, while a Detail
        // whose round is gone matches none of the later cases and falls through to the dashboard.
        detail != null -> FriendRoundDetailScreen(detail, player.name, back)
        nav == HomeNavState.HandicapTrend -> HandicapTrendScreen(store, back)
        // Both statistics sub-screens receive the whole store and read their own data from it.
        nav == HomeNavState.AdvancedStats -> AdvancedStatsScreen(store, back)
        else -> HomeList(
            store,
            onOpenRound = { nav = HomeNavState.Detail(it.id) },
            onHandicapTrend = { nav = HomeNavState.HandicapTrend },
            onAdvancedStats = { nav = HomeNavState.AdvancedStats }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeList(
    store: AppDataStore,
    onOpenRound: (GolfRound) -> Unit,
    onHandicapTrend: () -> Unit,
    onAdvancedStats: () -> Unit
) {
    val player by store.player.collectAsState()
    val handicapIndex by store.handicapIndex.collectAsState()
    // The store's averages, best round and trend are read from its rounds, so collecting them
    // recomposes this list whenever they change.
    val rounds by store.rounds.collectAsState()
    // This scope is cancelled when HomeList leaves composition, which also cancels a refresh that
    // is still running.
    val scope = rememberCoroutineScope()
    // PullToRefreshBox shows its indicator only while this value is true. The state object itself,
    // not its value, is handed to refreshHomeList, the only code here that receives it.
    val isRefreshing = remember { mutableStateOf(false) }
    // One shared modifier gives every card the same 16 dp side margin and full width.
    val cardModifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()

    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = { scope.launch { refreshHomeList(store, isRefreshing) } },
        modifier = Modifier.fillMaxSize().statusBarsPadding()
    ) {
        // The Column scrolls as a whole and composes all of its children at once. The
        // recent-rounds section below draws at most five cards.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text(
                player.name,
                color = GText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
            )

            // ── Handicap index (tap → trend) ─────────────────────────────
            Surface(onClick = onHandicapTrend, modifier = cardModifier, shape = RoundedCornerShape(16.dp), color = GCardColor) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Handicap Index", color = GSubtext, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // "%.1f" rounds to one decimal in the default locale, so 12.34 shows as
                        // 12.3.
                        Text("%.1f".format(handicapIndex), color = GGreen, fontSize = 42.sp, fontWeight = FontWeight.Bold)
                    }
                    Icon(Icons.Filled.ChevronRight, null, tint = GSubtext)
                }
            }

            // ── Averages and best round ─────────────────────────────────
            Spacer(Modifier.height(12.dp))
            Row(cardModifier, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each pill shows an en dash when the store's value is null.
                StatPill("Avg Score", store.averageScore?.let { "%.1f".format(it) } ?: "–", modifier = Modifier.weight(1f))
                // A plus sign is added by hand for zero and above, since %.1f prints a sign only
                // for negatives: 3.4 shows as "+3.4", 0.0 as "+0.0" and -1.5 as "-1.5".
                StatPill(
                    "Avg to Par",
                    store.averageToPar?.let { if (it >= 0) "+%.1f".format(it) else "%.1f".format(it) } ?: "–",
                    modifier = Modifier.weight(1f)
                )
                // The best round shows its totalStrokes, drawn in gold.
                StatPill("Best Round", store.bestRound?.totalStrokes?.toString() ?: "–", GGold, Modifier.weight(1f))
            }

            // ── Recent trend: to par of the last rounds, oldest first ────────
            val trend = store.recentTrend
            if (trend.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                GCard(cardModifier) {
                    Text("Recent Trend", color = GSubtext, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Each value goes through toInt, which drops any fraction, before
                        // toParString. The colour is chosen from the unconverted value: green for
                        // even or under par, the bogey colour above it.
                        trend.forEach { toPar ->
                            Text(
                                toPar.toInt().toParString(),
                                color = if (toPar <= 0) GGreen else ScoreBogey,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            if (rounds.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // Only completed rounds feed the breakdown. The card shows whenever any round
                // exists, so with rounds present but none completed, combinedBreakdown receives an
                // empty list.
                ScoringBreakdownCard(combinedBreakdown(rounds.filter { it.isCompleted }), modifier = cardModifier)
            }

            // ── Advanced statistics entry ───────────────────────────────
            Spacer(Modifier.height(12.dp))
            // This card opens the advanced statistics sub-screen through onAdvancedStats.
            Surface(onClick = onAdvancedStats, modifier = cardModifier, shape = RoundedCornerShape(16.dp), color = GCardColor) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.BarChart, null, modifier = Modifier.size(22.dp), tint = GGreen)
                    Spacer(Modifier.width(12.dp))
                    Text("Advanced Statistics", color = GText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(16.dp), tint = GSubtext)
                }
            }

            // ── Recent rounds (tap → detail) ────────────────────────────
            Spacer(Modifier.height(20.dp))
            SectionHeader("Recent Rounds")
            Spacer(Modifier.height(8.dp))
            // The empty text takes the place of the cards, and the forEach below then has nothing
            // to draw.
            if (rounds.isEmpty()) {
                Text("No rounds yet", color = GSubtext, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp))
            }
            // Shows the newest rounds by date. take(5) returns every round when fewer exist, so
            // three rounds give three cards.
            rounds.sortedByDescending { it.date }.take(5).forEach { round ->
                Surface(onClick = { onOpenRound(round) }, modifier = cardModifier, shape = RoundedCornerShape(16.dp), color = GCardColor) {
                    Column { FriendRoundCardContent(round) }
                }
                Spacer(Modifier.height(10.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
