/*
 * Lays out a head-to-head comparison inside the caller's Column: two handicap circles around a
 * "vs" label, a row of period chips, then three comparison rows. Every number arrives precomputed
 * from the caller, and this function only formats it and picks colours from the two win flags. The
 * statsPeriod state is shared with the caller: chip clicks go to periodChipClick, and the
 * highlighted chip is worked out again from statsPeriod.value on each composition. A missing
 * average or best score shows as a dash.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.shared.StatsPeriod
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

// Content of the comparison card on the friend profile: both handicaps side by side,
// the period selector chips and the stat comparison rows.
@Composable
private fun ColumnScope.HeadToHeadSection(
    myFiltered: List<*>,
    friendFiltered: List<*>,
    myAvg: Double?,
    friendAvg: Double?,
    myBest: Int?,
    friendBest: Int?,
    myLabel: String,
    myWins: Boolean,
    myHcpStr: String,
    friend: Friend,
    frdWins: Boolean,
    frdHcpStr: String,
    statsPeriod: MutableState<StatsPeriod>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // Own handicap
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(myLabel, color = GSubtext, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Spacer(Modifier.height(6.dp))
            // Only the own circle gets a fill: a faint green tint when myWins is true, otherwise
            // GCard; the friend's box below has no background.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(if (myWins) GGreen.copy(alpha = 0.12f) else GCard, CircleShape)
                    .then(if (myWins) Modifier.background(Color.Transparent, CircleShape) else Modifier),
                contentAlignment = Alignment.Center
            ) {
                // The Canvas is declared before the Column, so the ring is drawn underneath the
                // handicap text in the same 76 dp area.
                Canvas(Modifier.size(76.dp)) { drawMyWinRing(myWins) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(myHcpStr, color = if (myWins) GGreen else GText,
                        fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("HCP", color = GSubtext, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // The fixed 28 dp width keeps the two weighted columns equal, and the 36 dp top padding
        // moves "vs" down from the name line toward the circles.
        Box(
            modifier = Modifier
                .width(28.dp)
                .padding(top = 36.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("vs", color = GSubtext, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }

        // Friend's handicap
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(friend.name, color = GSubtext, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier.size(76.dp),
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.size(76.dp)) { drawFriendWinRing(frdWins) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The colour choice follows frdWins alone, so the text is green only when the
                    // caller's flag for the friend is set.
                    Text(frdHcpStr, color = if (frdWins) GGreen else GText,
                        fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("HCP", color = GSubtext, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = GBorder)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Period",
            modifier = Modifier
                .background(GBorder.copy(alpha = 0.5f), RoundedCornerShape(5.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = GSubtext,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Chips appear in the declaration order of StatsPeriod, one per enum constant.
        for (period in StatsPeriod.values()) {
            // Reading statsPeriod.value here subscribes this composable to the state, so a change
            // of period recomposes it and moves the highlight.
            val selected = statsPeriod.value == period
            Surface(
                onClick = { periodChipClick(period, statsPeriod) },
                shape = RoundedCornerShape(50),
                color = if (selected) GGreen else GCard
            ) {
                periodChipContent(period, selected)
            }
        }
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = GBorder)

    // The counts are the sizes of the two lists passed in; both the text and the numeric values
    // come from the same size. This is the only row whose last argument is false.
    CompRow(
        "Rounds Played (18 holes)",
        myFiltered.size.toString(),
        friendFiltered.size.toString(),
        myFiltered.size.toDouble(),
        friendFiltered.size.toDouble(),
        false
    )
    Spacer(Modifier.height(6.dp))
    // When both sides are null, equal zeros are passed so neither side has the larger value.
    if (myAvg == null && friendAvg == null) {
        CompRow("Average Score", "–", "–", 0.0, 0.0, true)
    } else {
        // "%+.1f" always shows the sign and one decimal, for example 2.35 becomes "+2.4" (or
        // "+2.3", depending on how the Double is stored) and -1.0 becomes "-1.0". A null side
        // shows "–" and gets Double.MAX_VALUE, so it is always the larger value of the pair.
        CompRow(
            "Average Score",
            myAvg?.let { "%+.1f".format(it) } ?: "–",
            friendAvg?.let { "%+.1f".format(it) } ?: "–",
            myAvg ?: Double.MAX_VALUE,
            friendAvg ?: Double.MAX_VALUE,
            true
        )
    }
    Spacer(Modifier.height(6.dp))
    // Same handling as the average row: both null gives equal zeros and a dash on each side.
    if (myBest == null && friendBest == null) {
        CompRow("Best Score", "–", "–", 0.0, 0.0, true)
    } else {
        // The best scores are Int values, so they are turned into Double for the comparison. Each
        // non-null score is shown as text through toParString. A missing side again gets
        // Double.MAX_VALUE.
        CompRow(
            "Best Score",
            myBest?.toParString() ?: "–",
            friendBest?.toParString() ?: "–",
            myBest?.toDouble() ?: Double.MAX_VALUE,
            friendBest?.toDouble() ?: Double.MAX_VALUE,
            true
        )
    }
}
