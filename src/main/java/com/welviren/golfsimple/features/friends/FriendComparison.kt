/*
 * Builds parts of a friend comparison screen: a helper that averages score-to-par for holes of one
 * par value across rounds, a row that shows one stat for the user and a friend side by side, and a
 * paywall block that lists premium features. CompRow colours each value by calling compColor twice
 * with the arguments swapped, so each side is judged against the other. None of these functions
 * hold state; results come only from their arguments.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

// Average score relative to par over all played holes of the given par; null when there are none.
internal fun parTypeAvg(rounds: List<GolfRound>, par: Int): Double? {
    // Flattening puts every hole from every round in one list, so each hole counts equally rather
    // than each round; holes with no stroke count are dropped.
    val scores = rounds.flatMap { it.scores }.filter { it.par == par && it.strokes != null }
    // A hole with strokes can still have a null toPar, and such holes are skipped rather than
    // counted as even par.
    val diffs = scores.mapNotNull { it.toPar }
    if (diffs.isEmpty()) return null
    // Example: par-3 holes at +1, 0 and +2 average to 1.0.
    return diffs.average()
}

@Composable
internal fun CompRow(
    label: String, mine: String, them: String,
    myNum: Double, themNum: Double,
    lowerBetter: Boolean,
) {
    // Swapping the argument order for the friend's colour means at most one side turns green, and
    // on a tie both stay GText. For example, with lowerBetter true, 82.0 against 85.0 makes mine
    // green and theirs plain.
    val myColor = compColor(myNum, themNum, myWins = lowerBetter)
    val themColor = compColor(themNum, myNum, myWins = lowerBetter)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The label takes all leftover width, so the two fixed 80dp value columns line up from row
        // to row.
        Text(label, color = GSubtext, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(mine, color = myColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(80.dp), textAlign = TextAlign.Center)
        Text(them, color = themColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(80.dp), textAlign = TextAlign.Center)
    }
}

// Green when myVal beats themVal (lower wins when myWins is true, higher otherwise); ties stay plain.
private fun compColor(myVal: Double, themVal: Double, myWins: Boolean): Color {
    if (myVal == themVal) return GText
    // If either value is NaN, both comparisons are false, so neither side is shown as winning.
    val iWin = if (myWins) myVal < themVal else myVal > themVal
    return if (iWin) GGreen else GText
}

@Composable
private fun PaywallContent(friend: Friend) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(16.dp)
    ) {
        Text("GolfSimple Pro", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GText)
        Spacer(Modifier.height(12.dp))
        // Only the first entry uses the friend's data; the other entries are fixed text.
        val features = listOf(
            "View ${friend.name}'s recent round history",
            "Compare scores on shared courses",
            "Head-to-head stats and handicap comparison",
            "Advanced scoring analysis & par breakdown",
            "Scoring consistency, birdie & bogey rates"
        )
        features.forEach { feature ->
            Row(Modifier.padding(vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The icon has a null content description, so accessibility services read only the
                // feature text next to it.
                Icon(Icons.Filled.CheckCircle, null, tint = GGreen, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(12.dp))
                Text(feature, color = GText, fontSize = 14.sp)
            }
        }
    }
}
