/*
 * Provides Compose UI for comparing a player's golf rounds with a friend's, and the subscription
 * paywall shown for a locked friend profile. StatsPeriodSelector only reports taps; the caller
 * holds the chosen period, filters rounds by it and passes the filtered lists to ParTypeCell.
 * ParTypeCell turns those lists into per-par averages through parTypeRoundAvg and formatAvg, and
 * colours the lower side green. FriendPaywallScreen reads subscriptionManager.isSubscribed when it
 * composes. Its purchase and restore buttons share two local flags, so while either call is
 * running, both buttons are disabled.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.services.SubscriptionManager
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.GGreenButton
import com.welviren.golfsimple.shared.StatsPeriod
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import kotlinx.coroutines.launch

// ── Stats period selector ─────────────────────────────────────────────────────

@Composable
internal fun StatsPeriodSelector(selected: StatsPeriod, onSelect: (StatsPeriod) -> Unit) {
    // Draws a segmented control: one rounded card background, with the selected segment filled
    // green inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GCard, RoundedCornerShape(10.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Each StatsPeriod entry gets an equal-width segment, in declaration order. A tap always
        // calls onSelect, even on the segment that is already selected. The highlight only moves
        // when the caller passes a new selected value.
        StatsPeriod.entries.forEach { period ->
            val isSelected = period == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(if (isSelected) GGreen else Color.Transparent, RoundedCornerShape(7.dp))
                    .clickable { onSelect(period) }
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    period.label,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isSelected) Color.White else GSubtext
                )
            }
        }
    }
}

// ── Comparison helpers ────────────────────────────────────────────────────────

private enum class ParType(val label: String) {
    /**
     * Each constant carries the caption shown under a comparison value.
     */
    ALL("overall avg"),
    PAR3("par 3 avg"),
    PAR4("par 4 avg"),
    PAR5("par 5 avg")
}

/**
 * For each completed round, sums strokes minus par over that round's scored holes of the given
 * par, then averages those per-round sums. Example for par 3: round A scores 4 and 3 on its par-3
 * holes, giving +1; round B scores 5 on one par-3 hole, giving +2; the result is 1.5. The average
 * is per round, not per hole, so a round with more holes of this par weighs more.
 */
private fun parTypeRoundAvg(rounds: List<GolfRound>, par: Int): Double? {
    val completed = rounds.filter { it.isCompleted }
    // Strokes relative to par on the scored holes of this par, per round
    val vsPars = completed.mapNotNull { r ->
        val holesOfPar = r.scores.filter { it.par == par && it.strokes != null }
        // A round with no scored holes of this par is dropped rather than counted as 0. Otherwise
        // it would pull the average toward par.
        if (holesOfPar.isEmpty()) null
        else holesOfPar.sumOf { it.strokes!! - par }.toDouble()
    }
    // Returns null rather than 0 when no round qualifies, so callers can show "-" instead of a
    // misleading even-par value.
    return if (vsPars.isEmpty()) null else vsPars.average()
}

/**
 * Formats to one decimal place. When absolute is false, a sign is always shown: 1.5 gives "+1.5",
 * 0.0 gives "+0.0", -1.5 gives "-1.5". String.format uses the default locale, so the decimal
 * separator may be a comma.
 */
private fun formatAvg(value: Double?, absolute: Boolean): String = when {
    value == null -> "-"
    absolute -> String.format("%.1f", value)
    else -> if (value >= 0) String.format("+%.1f", value) else String.format("%.1f", value)
}

@Composable
private fun CompCardRow(
    label: String,
    myValue: String,
    friendValue: String,
    myRaw: Double,
    friendRaw: Double,
    lowerIsBetter: Boolean
) {
    // Picks the better side by the raw numbers, not the formatted strings. On a tie myWins is
    // false, so the friend's value is the one drawn green.
    val myWins = if (lowerIsBetter) myRaw < friendRaw else myRaw > friendRaw
    GCard {
        // Shows the label in upper case above the two values.
        Text(label.uppercase(), fontSize = 10.sp, fontWeight = FontWeight.Bold, color = GSubtext, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Mine
            Column(Modifier.weight(1f)) {
                Text(myValue, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = if (myWins) GGreen else GText)
                Text("You", fontSize = 11.sp, color = GSubtext)
            }
            Text("vs", fontSize = 13.sp, color = GSubtext, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 12.dp));
            // Theirs
            Column(Modifier.weight(1f)) {
                Text(friendValue, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = if (!myWins) GGreen else GText)
                Text("Them", fontSize = 11.sp, color = GSubtext)
            }
        }
    }
}

// ── Par type cell ─────────────────────────────────────────────────────────────

@Composable
internal fun ParTypeCell(
    par: Int,
    myLabel: String,
    friendName: String?,
    myFiltered: List<GolfRound>,
    friendFiltered: List<GolfRound>?,
    modifier: Modifier = Modifier
) {
    val myA = parTypeRoundAvg(myFiltered, par)
    // Without a friend (the player's own statistics) only the player's line is shown.
    val frdA = friendFiltered?.let { parTypeRoundAvg(it, par) }
    // A side wins when it has an average and the other side has none or a higher one
    val myWins = myA != null && (frdA == null || myA < frdA)
    // When both averages are equal, or both are null, neither side is green. For example, myA =
    // +0.5 and frdA = +1.2 makes only the player's value green.
    val frdWins = frdA != null && (myA == null || frdA < myA)
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = GCard) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("PAR $par", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = GSubtext)
            Spacer(Modifier.height(6.dp))
            // Both lines use the signed, relative-to-par format, so they read as strokes over or
            // under par.
            Text(formatAvg(myA, false), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = if (myWins) GGreen else GText)
            Text(myLabel, fontSize = 10.sp, color = GSubtext)
            // Whether the friend line appears depends only on friendName. If a name is given but
            // friendFiltered is null, frdA is null and the line shows "-".
            if (friendName != null) {
                Spacer(Modifier.height(4.dp))
                Text(formatAvg(frdA, false), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = if (frdWins) GGreen else GText)
                Text(friendName, fontSize = 10.sp, color = GSubtext)
            }
        }
    }
}

// ── Friend paywall screen ─────────────────────────────────────────────────────

@Composable
fun FriendPaywallScreen(friend: Friend, subscriptionManager: SubscriptionManager, onBack: () -> Unit) {
    // This scope belongs to the composition, so a purchase or restore still running is cancelled
    // when the screen leaves it.
    val scope   = rememberCoroutineScope()
    // These two flags are shared by both buttons so that only one store operation runs at a time.
    var purchasing by remember { mutableStateOf(false) }
    var restoring  by remember { mutableStateOf(false) }

    // When the manager already reports a subscription, only a centred progress indicator is drawn
    // instead of the offer. The early return skips all of the paywall below.
    if (subscriptionManager.isSubscribed) {
        Box(Modifier.fillMaxSize().background(GDark), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = GGreen)
        }
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(GDark).systemBarsPadding()) {
        // Top bar
        Box(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp)) {
            // The close icon and the "Not now" button below both call the same onBack.
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.Default.Close, null, tint = GSubtext)
            }
        }

        // The scroll sits inside the horizontal padding, so the feature list and buttons can
        // scroll on short screens while the close bar stays fixed.
        Column(
            modifier = Modifier.padding(horizontal = 32.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar placeholder
            Box(
                Modifier.size(72.dp).background(GGreen.copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Group, contentDescription = null, tint = GGreen, modifier = Modifier.size(30.dp))
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "${friend.name}'s Profile",
                fontSize  = 22.sp,
                fontWeight = FontWeight.Bold,
                color     = GText,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "You have 1 unlocked profile. To unlock more friend profiles, subscribe to GScore.",
                fontSize   = 14.sp,
                color      = GSubtext,
                textAlign  = TextAlign.Center,
                lineHeight = 21.sp
            )

            Spacer(Modifier.height(28.dp))

            // Feature list
            GCard {
                listOf(
                    "Compare your stats with friends",
                    "See how your par averages stack up",
                    "Find out who wins the handicap battle",
                    "Unlimited friends and activities",
                    "All future updates included"
                ).forEach { f ->
                    Row(modifier = Modifier.padding(vertical = 5.dp)) {
                        Icon(Icons.Default.CheckCircle, contentDescription = null,
                            tint = GGreen, modifier = Modifier.size(16.dp).padding(top = 2.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(f, fontSize = 13.sp, color = GText)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            GGreenButton(
                text     = if (purchasing) "Processing…" else "Subscribe from $4.99/year",
                onClick  = { scope.launch { purchasing = true; subscriptionManager.purchaseSubscription(); purchasing = false } },
                enabled  = !purchasing && !restoring
            )

            Spacer(Modifier.height(8.dp))

            // Mirrors the purchase flow using the restoring flag, which also disables the
            // subscribe button while the restore runs.
            TextButton(
                onClick = { scope.launch { restoring = true; subscriptionManager.restore(); restoring = false } },
                enabled = !restoring && !purchasing
            ) {
                // While the restore runs, a small spinner is drawn before the unchanged label
                // inside the button.
                if (restoring) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = GGreen, strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text("Restore Purchases", fontSize = 14.sp, color = GSubtext)
            }

            Spacer(Modifier.height(8.dp))

            TextButton(onClick = onBack) {
                Text("Not now", fontSize = 14.sp, color = GSubtext)
            }

            Spacer(Modifier.height(24.dp))
            // The footer is centred in the scrolling column, with the two green captions split by
            // a dot.
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text("Terms of Use", fontSize = 11.sp, color = GGreen)
                Spacer(Modifier.width(8.dp))
                Text("·", fontSize = 11.sp, color = GSubtext)
                Spacer(Modifier.width(8.dp))
                Text("Privacy Policy", fontSize = 11.sp, color = GGreen)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
