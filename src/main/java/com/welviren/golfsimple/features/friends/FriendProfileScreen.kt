/*
 * Builds a friend's profile screen that compares the signed-in player's rounds with the friend's.
 * Own rounds and handicap are collected from the store's state flows. The friend's rounds are
 * fetched by a FriendRoundsLoader inside a LaunchedEffect keyed on the friend's id, and written
 * into a remembered state holder. Every recomposition re-derives the statistics: completed rounds
 * are narrowed to 18-hole rounds and then to the chosen stats period, and averages, bests,
 * par-type availability and shared courses follow from those lists. Until the load finishes only a
 * spinner shows; afterwards a LazyColumn lays out the header, comparison blocks, shared courses
 * and the friend's latest rounds.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.SectionHeader
import com.welviren.golfsimple.shared.StatsPeriod
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.GTextMuted
import com.welviren.golfsimple.ui.theme.GTextSubtle
import com.welviren.golfsimple.ui.theme.ScoreBogey

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

// ─────────────────────────────────────────────────────────────────────────────
//  FriendProfileScreen
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun FriendProfileScreen(
    store: AppDataStore,
    friend: Friend,
    myLabel: String,
    onBack: () -> Unit,
    onRoundTap: (GolfRound) -> Unit,
    onCompare: (List<GolfRound>, List<GolfRound>) -> Unit,
) {
    val myRounds  by store.rounds.collectAsState()
    val myHcp     by store.handicapIndex.collectAsState()
    // Keyed on friend.id, so opening a different friend starts from an empty list instead of
    // briefly showing the previous friend's rounds. The loader receives this holder itself rather
    // than the delegated value, so it can write into it.
    val friendRoundsState = remember(friend.id) { mutableStateOf<List<GolfRound>>(emptyList()) }
    val friendRounds by friendRoundsState
    // Not keyed on the friend. The effect below sets it back to true as soon as friend.id changes,
    // so a new friend still starts with the spinner.
    var isLoading    by remember { mutableStateOf(true) }
    // Keyed on friend.id, so an error from one friend's load is dropped when another friend is
    // shown.
    var loadError    by remember(friend.id) { mutableStateOf<String?>(null) }
    // Not keyed, so the chosen period carries over when switching between friends.
    var statsPeriod  by remember { mutableStateOf(StatsPeriod.LIFETIME) }

    // Only completed rounds enter any statistic or list below; incomplete rounds are ignored
    // everywhere on this screen.
    val myCompleted     = myRounds.filter     { it.isCompleted }
    val friendCompleted = friendRounds.filter { it.isCompleted }

    // Stats and shared courses only compare 18-hole rounds
    val my18     = myCompleted.filter     { it.roundFormat == RoundFormat.EIGHTEEN }
    val friend18 = friendCompleted.filter { it.roundFormat == RoundFormat.EIGHTEEN }

    // A null cutoff means the whole history is included
    val cutoff = statsPeriod.cutoffMillis
    // The comparison is inclusive, so a round dated exactly at the cutoff counts. Example: a
    // cutoff of 1000 keeps rounds dated 1000 and 1500 and drops one dated 999.
    val myFiltered     = if (cutoff == null) my18     else my18.filter     { it.date >= cutoff }
    val friendFiltered = if (cutoff == null) friend18 else friend18.filter { it.date >= cutoff }

    // Null rather than zero when no round qualifies, so the UI can tell "no data" apart from an
    // even-par average. Example: to-par totals of +4, +8 and +3 average to 5.0.
    val myAvg: Double? =
        if (myFiltered.isEmpty()) null else myFiltered.map { it.totalToPar }.average()
    val friendAvg: Double? =
        if (friendFiltered.isEmpty()) null else friendFiltered.map { it.totalToPar }.average()

    // The lowest to-par wins because a lower score is better: among +2, -1 and +5 the best is -1.
    // The value is null when the filtered list is empty.
    val myBest     = myFiltered.minByOrNull { it.totalToPar }?.totalToPar
    val friendBest = friendFiltered.minByOrNull { it.totalToPar }?.totalToPar

    // True when parTypeAvg yields a non-null value for par 3, 4 or 5 on either side. It is both
    // the flag passed to StatsCompareBlock and the condition for adding the par-type section at
    // all.
    val hasParTypeData = listOf(3, 4, 5).any {
        parTypeAvg(myFiltered, it) != null || parTypeAvg(friendFiltered, it) != null
    }

    val sharedCourses = run {
        val myByCourse     = my18.groupBy { it.courseID }
        val friendByCourse = friend18.groupBy { it.courseID }
        // Both map lookups succeed because the ids come from the key intersection and groupBy
        // never makes empty groups. The elvis fallbacks only satisfy the nullable types.
        myByCourse.keys.intersect(friendByCourse.keys).mapNotNull { courseId ->
            val myBest     = myByCourse[courseId]?.minByOrNull { it.totalToPar }    ?: return@mapNotNull null
            val friendBest = friendByCourse[courseId]?.minByOrNull { it.totalToPar } ?: return@mapNotNull null
            // The course name is taken from my own best round on that course.
            SharedCourse(courseId, myBest.courseName, myBest.totalToPar, friendBest.totalToPar, myBest, friendBest)
        }.sortedBy { it.name }
    }

    // Keyed on friend.id, so a new friend cancels the running load and starts another.
    // Recompositions for any other reason do not restart it.
    LaunchedEffect(friend.id) {
        isLoading = true
        try {
            // coroutineScope suspends until every coroutine started inside it finishes, and
            // rethrows a failure from any of them here. That lets the catch blocks below see
            // errors from the whole load.
            coroutineScope {
                // The friend's rounds land in friendRoundsState while the own data refreshes.
                with(FriendRoundsLoader(store, friend, friendRoundsState)) { invoke() }
            }
        } catch (e: CancellationException) {
            // A cancelled load leaves the spinner to the load that replaced it.
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            loadError = e.message ?: "Could not load rounds"
        }
        // This runs whether the fetch succeeded or failed. On failure the error shows above what
        // was loaded, and the screen leaves the loading state.
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GDark)
            .statusBarsPadding(),
    ) {
        // Nav bar
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { BackIcon() }
            Text(
                text = friend.name,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = GText,
                modifier = Modifier.weight(1f),
            )
        }

        // While loading, the spinner replaces all content, so period changes and stats only become
        // visible after the load ends.
        if (isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = GGreen)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The error is the first list entry, above the header card. The rest of the screen
                // still renders from whatever data is present.
                loadError?.let { item { Text(it, color = ScoreBogey, fontSize = 13.sp) } }
                // ── Header card ────────────────────────────────────────────
                item {
                    GCard {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // Falls back to "G1" when the friend has no tier.
                                    GTierCircle(tier = friend.tier ?: "G1", size = 52)
                                    Text(
                                        text = friend.name,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = GText,
                                    )
                                }
                                // String.format uses the default locale, so 12.34 shows as
                                // "Handicap 12.3", or with a comma in comma-decimal locales. A
                                // null index shows a dash.
                                Text(
                                    text = "Handicap ${friend.handicapIndex?.let { "%.1f".format(it) } ?: "—"}",
                                    fontSize = 13.sp,
                                    color = GTextSubtle,
                                )
                            }

                            // The stats row is omitted entirely when the friend has no completed
                            // rounds.
                            if (friendCompleted.isNotEmpty()) {
                                GHairline()
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceEvenly,
                                ) {
                                    // Counts every completed round of any format and date. AVG, by
                                    // contrast, reuses friendAvg and so covers only 18-hole rounds
                                    // inside the chosen period.
                                    HeaderStat(
                                        label = "ROUNDS",
                                        value = friendCompleted.size.toString(),
                                    )
                                    HeaderStat(
                                        label = "AVG",
                                        value = friendAvg?.let { "%.1f".format(it) } ?: "--",
                                    )
                                    // The best is taken over all completed rounds of any format
                                    // and date, independent of the period selector, so it can
                                    // differ from friendBest in the comparison block.
                                    HeaderStat(
                                        label = "BEST",
                                        value = friendCompleted.minByOrNull { it.totalToPar }
                                            ?.totalToPar?.toParString() ?: "--",
                                    )
                                }
                            }
                        }
                    }
                }

                // ── Compare Rounds button ──────────────────────────────────
                if (myFiltered.isNotEmpty() && friendFiltered.isNotEmpty()) {
                    // Shown only when both sides have rounds within the period. It hands over
                    // exactly the period-filtered 18-hole lists that the stats are built from.
                    item {
                        GButtonSecondary(
                            text     = "Compare Rounds",
                            onClick  = { onCompare(myFiltered, friendFiltered) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // ── Stats Comparison block ─────────────────────────────────
                item {
                    Column {
                        SectionHeader(title = "STATS COMPARISON")
                        Spacer(modifier = Modifier.height(8.dp))
                        // Selecting a period updates statsPeriod. On the next recomposition that
                        // recomputes the filtered lists, averages, bests and hasParTypeData.
                        StatsPeriodSelector(selected = statsPeriod, onSelect = { statsPeriod = it })
                        Spacer(modifier = Modifier.height(12.dp))
                        GCard {
                            StatsCompareBlock(
                                myLabel = myLabel,
                                friendLabel = friend.name,
                                myAvg = myAvg,
                                friendAvg = friendAvg,
                                myBest = myBest,
                                friendBest = friendBest,
                                myRoundCount = myFiltered.size,
                                friendRoundCount = friendFiltered.size,
                                parTypes = listOf(3, 4, 5),
                                hasParTypeData = hasParTypeData,
                            )
                        }
                    }
                }

                // Added as its own list item after the comparison card, using the same
                // period-filtered lists.
                if (hasParTypeData) item { parTypeSection(myLabel, friend, myFiltered, friendFiltered) }

                // ── Handicap Compare block ─────────────────────────────────
                item {
                    // My index comes from the store's flow, while the friend's comes from the
                    // Friend object passed into this screen.
                    HandicapCompareBlock(
                        myLabel = myLabel,
                        myIndex = myHcp,
                        friendLabel = friend.name,
                        friendIndex = friend.handicapIndex,
                    )
                }

                // ── Shared Courses ─────────────────────────────────────────
                if (sharedCourses.isNotEmpty()) {
                    item {
                        Column {
                            SectionHeader(title = "SHARED COURSES")
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Best round on each course both of you have played",
                                fontSize = 11.sp,
                                color = GTextSubtle,
                            )
                        }
                    }
                    // Entries keep the name order from sharedCourses. Keys within a lazy list must
                    // be unique, and they let Compose keep each row's identity when the list
                    // changes.
                    items(sharedCourses, key = { it.id }) { shared ->
                        SharedCourseRow(
                            shared = shared,
                            myLabel = myLabel,
                            friendLabel = friend.name,
                            onTapRound = onRoundTap,
                        )
                    }
                }

                // ── Recent Rounds ──────────────────────────────────────────
                item { SectionHeader(title = "RECENT ROUNDS") }

                // The five newest completed rounds by date, of any format and regardless of the
                // period selector.
                val recent = friendCompleted.sortedByDescending { it.date }.take(5)
                // With no completed friend rounds, the section shows a fixed message instead of
                // cards.
                if (recent.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.CenterStart) {
                            Text(
                                text = "Before you were on the app",
                                fontSize = 14.sp,
                                color = GTextMuted,
                            )
                        }
                    }
                } else {
                    // Each card opens its round through onRoundTap. Keys by round id share the key
                    // space of the whole lazy list, so they must not repeat anywhere in it.
                    items(recent, key = { it.id }) { round ->
                        GCard(
                            modifier = Modifier.clickable { onRoundTap(round) },
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = round.courseName,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = GText,
                                        maxLines = 1,
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                    )
                                    Spacer(modifier = Modifier.height(3.dp))
                                    Text(
                                        text = formatFriendDate(round.date),
                                        fontSize = 11.sp,
                                        color = GTextSubtle,
                                    )
                                }
                                Spacer(modifier = Modifier.width(8.dp))
                                // Passes the round's format along with its to-par total, because
                                // recent rounds here are not limited to 18 holes.
                                GScorePill(score = round.totalToPar, roundFormat = round.roundFormat)
                            }
                        }
                    }
                }

                // Trailing space so the last card can scroll clear of the screen's bottom edge.
                item { Spacer(modifier = Modifier.height(32.dp)) }
            }
        }
    }
}


// ─────────────────────────────────────────────────────────────────────────────
//  Header stat column
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun HeaderStat(label: String, value: String) {
    // Stacks a small bold label over a larger bold value and centers both, so the three header
    // stats line up as even columns in the SpaceEvenly row.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, fontSize = 9.sp, fontWeight = FontWeight.Bold, color = GTextMuted)
        Spacer(modifier = Modifier.height(2.dp))
        Text(text = value, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = GText)
    }
}

