/*
 * Shows advanced statistics behind a subscription check. AdvancedStatsScreen keeps one
 * SubscriptionManager for as long as it stays in composition and runs analysisPaywallRestore on it
 * once on entry. It then picks the paywall or the statistics by reading the manager's isSubscribed
 * Compose state, so a later change to that flag recomposes the screen into the other view. The
 * paywall offers the same restore again through a button. The content filters the store's
 * completed rounds by the chosen period, sums their breakdowns with combinedBreakdown, turns
 * birdies and bogeys into rates per hole played, and lists the rounds grouped by course.
 */
package com.welviren.golfsimple.features.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.ScoringBreakdown
import com.welviren.golfsimple.features.friends.ParTypeCell
import com.welviren.golfsimple.features.friends.StatsPeriodSelector
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.SubscriptionManager
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.ScoringBreakdownCard
import com.welviren.golfsimple.shared.SectionHeader
import com.welviren.golfsimple.shared.StatPill
import com.welviren.golfsimple.shared.StatsPeriod
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GCard as GCardColor
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

import kotlinx.coroutines.launch

/** Advanced statistics: the locked paywall until SubscriptionManager says subscribed. */
@Composable
fun AdvancedStatsScreen(store: AppDataStore, onBack: () -> Unit) {
    // remember keeps the same manager across recompositions, so both its isSubscribed flag and the
    // LaunchedEffect key stay stable; a new manager on each recomposition would start unsubscribed
    // again and relaunch the effect.
    val subscriptionManager = remember { SubscriptionManager() }
    // A new manager knows of no purchase until the store is asked, so a subscriber finds the
    // statistics unlocked.
    LaunchedEffect(subscriptionManager) {
        // runCatching swallows any exception from the restore, so a failure leaves isSubscribed
        // false and the paywall is shown.
        runCatching { analysisPaywallRestore(subscriptionManager) }
    }
    // Reading isSubscribed here makes this composable observe it, so when the flag turns true the
    // screen recomposes and swaps the paywall for the content.
    if (subscriptionManager.isSubscribed) AdvancedStatsContent(store, onBack)
    else AdvancedStatsPaywall(subscriptionManager, onBack)
}

@Composable
internal fun PaywallFeatureRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The null content description makes the icon decorative, so only the text is announced;
        // the 18dp icon sits 12dp before the text.
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = GGreen)
        Spacer(Modifier.width(12.dp))
        Text(text, color = GText, fontSize = 14.sp)
    }
}

/** The scoring breakdown of all the given rounds together. */
internal fun combinedBreakdown(rounds: List<GolfRound>) = ScoringBreakdown().apply {
    // Starts from a fresh ScoringBreakdown and adds every round's counts field by field, so an
    // empty list gives all zeros; for example, rounds with 2 and 3 birdies give 5.
    rounds.map { it.scoringBreakdown }.forEach { b ->
        aces += b.aces; albatrosses += b.albatrosses; eagles += b.eagles; birdies += b.birdies
        pars += b.pars; bogeys += b.bogeys; doubles += b.doubles; worse += b.worse
    }
}

@Composable
private fun AdvancedStatsPaywall(subscriptionManager: SubscriptionManager, onBack: () -> Unit) {
    // This scope belongs to the composition, so a restore launched from the button is cancelled if
    // the paywall leaves the screen.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(GDark).statusBarsPadding()) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrowIcon() }
            AdvancedStatisticsTitle()
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(16.dp))
            // An 80dp circle in the card colour, with BarChartIcon's 36dp icon centred inside it.
            Box(Modifier.size(80.dp).background(GCardColor, CircleShape), contentAlignment = Alignment.Center) {
                BarChartIcon()
            }
            Spacer(Modifier.height(24.dp))
            // PaywallFeatures is a ColumnScope extension, so it can only be called inside a column
            // receiver such as this card's content.
            GCard(Modifier.fillMaxWidth()) { PaywallFeatures() }
            Spacer(Modifier.height(16.dp))
            // A failed restore leaves the paywall as it is.
            TextButton(onClick = { scope.launch { runCatching { analysisPaywallRestore(subscriptionManager) } } }) {
                RestorePurchasesText()
            }
        }
    }
}

@Composable
private fun AdvancedStatsContent(store: AppDataStore, onBack: () -> Unit) {
    // collectAsState recomposes on every emission of the store's rounds, and the filter, breakdown
    // and rates below are recomputed on each pass.
    val rounds by store.rounds.collectAsState()
    var period by remember { mutableStateOf(StatsPeriod.LIFETIME) }
    val cutoff = period.cutoffMillis
    // Incomplete rounds never count; a null cutoff means no lower date limit, otherwise only
    // rounds dated at or after the cutoff are kept.
    val filtered = rounds.filter { it.isCompleted && (cutoff == null || it.date >= cutoff) }
    val breakdown = combinedBreakdown(filtered)
    // holesPlayed counts only scored holes, so a round with an unplayed hole adds fewer than its
    // full hole count.
    val holes = filtered.sumOf { it.holesPlayed }
    // The zero check avoids dividing by zero and shows a dash instead; for example, 4 birdies over
    // 36 holes gives 11.1, shown as "11%".
    fun rate(count: Int) = if (holes == 0) "–" else "%.0f%%".format(count * 100.0 / holes)

    Column(Modifier.fillMaxSize().background(GDark).statusBarsPadding()) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrowIconAlt() }
            AdvancedStatisticsHeader()
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Picking a period writes the remembered state, which recomposes the screen with the
            // new filter.
            StatsPeriodSelector(period) { period = it }
            if (filtered.isEmpty()) {
                GCard(Modifier.fillMaxWidth()) {
                    Text("No completed rounds yet", color = GSubtext, fontSize = 14.sp)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One equal-width cell for each of par 3, 4 and 5, all fed the same filtered
                    // rounds.
                    listOf(3, 4, 5).forEach { par ->
                        ParTypeCell(par, "You", null, filtered, null, Modifier.weight(1f))
                    }
                }
                ScoringBreakdownCard(breakdown)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatPill("Birdie Rate", rate(breakdown.birdies), modifier = Modifier.weight(1f))
                    // The bogey pill passes ScoreBogey positionally as its colour, before the
                    // modifier.
                    StatPill("Bogey Rate", rate(breakdown.bogeys), ScoreBogey, Modifier.weight(1f))
                }
                SectionHeader("Courses")
                // groupBy keeps keys in first-seen order and the sort is stable, so courses with
                // the same number of rounds stay in the order they first appear, with the
                // most-played course on top.
                filtered.groupBy { it.courseID }.values.sortedByDescending { it.size }.forEach { courseRounds ->
                    GCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // groupBy never makes an empty group, so first() cannot throw; the
                                // name shown is the one on the group's first round.
                                Text(courseRounds.first().courseName, color = GText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                Text(if (courseRounds.size == 1) "1 round" else "${courseRounds.size} rounds", color = GSubtext, fontSize = 12.sp)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // The average of the integer to-par totals, for example +3 and +6
                                // give 4.5 ("Avg +4.5") and −2 and 0 give −1.0; an average of
                                // exactly 0 shows as "+0.0".
                                val avg = courseRounds.map { it.totalToPar }.average()
                                Text("Avg " + if (avg >= 0) "+%.1f".format(avg) else "%.1f".format(avg), color = GText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // The lowest to-par total is the best round.
                                Text("Best " + courseRounds.minOf { it.totalToPar }.toParString(), color = GGreen, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            // Leaves room below the last card at the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}
