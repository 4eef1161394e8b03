package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.StatsPeriod
import com.welviren.golfsimple.shared.formatDate
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

// Building blocks of the friend profile screen.

// No tier is stored for a player, so the profile shows its default.
internal val Friend.tier: String? get() = null

@Composable
internal fun BackIcon() = FriendDetailSlots.backIcon()

@Composable
internal fun GTierCircle(tier: String, size: Int) {
    Box(
        Modifier.size(size.dp).background(GGreen.copy(alpha = 0.15f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The label scales with the circle, so a size of 52 gives a 16.64sp font.
        Text(tier, color = GGreen, fontSize = (size * 0.32f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun GHairline() {
    HorizontalDivider(Modifier.padding(vertical = 12.dp), thickness = 0.5.dp, color = GBorder)
}

@Composable
internal fun GButtonSecondary(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the 48.dp height is appended, so a height the caller
    // sets is followed by this one.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, GGreen)
    ) {
        Text(text, color = GGreen, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Score to par of one round; 9-hole formats carry their label.
@Composable
internal fun GScorePill(score: Int, roundFormat: RoundFormat) {
    // Even par (0) counts as good and shows green; +1 or worse uses the bogey colour.
    val color = if (score <= 0) GGreen else ScoreBogey
    // A 50 percent corner radius turns the surface into a pill with fully rounded ends.
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.15f)) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(score.toParString(), color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The format label is shown for every format except EIGHTEEN.
            if (roundFormat != RoundFormat.EIGHTEEN) {
                Text("  ${roundFormat.label}", color = GSubtext, fontSize = 10.sp)
            }
        }
    }
}

internal fun formatFriendDate(date: Long): String = date.formatDate()

// Rounds, average and best to par side by side for the selected period.
@Composable
internal fun StatsCompareBlock(
    myLabel: String,
    friendLabel: String,
    myAvg: Double?,
    friendAvg: Double?,
    myBest: Int?,
    friendBest: Int?,
    myRoundCount: Int,
    friendRoundCount: Int,
    parTypes: List<Int>,
    hasParTypeData: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This is the column header row; equal 0.0 values are a tie, so both labels stay plain.
        CompRow("", myLabel, friendLabel, 0.0, 0.0, true)
        // Here a higher count wins because lowerBetter is false, so 12 rounds against 9 makes mine
        // green.
        CompRow("Rounds", "$myRoundCount", "$friendRoundCount", myRoundCount.toDouble(), friendRoundCount.toDouble(), false)
        // A missing side shows a dash and can't win.
        CompRow(
            "Average", myAvg?.let { "%+.1f".format(it) } ?: "–", friendAvg?.let { "%+.1f".format(it) } ?: "–",
            myAvg ?: Double.MAX_VALUE, friendAvg ?: Double.MAX_VALUE, true
        )
        // If both bests are null, both sides get MAX_VALUE and tie as plain dashes. With -1
        // against a missing value, -1 < MAX_VALUE, so mine shows green.
        CompRow(
            "Best", myBest?.toParString() ?: "–", friendBest?.toParString() ?: "–",
            myBest?.toDouble() ?: Double.MAX_VALUE, friendBest?.toDouble() ?: Double.MAX_VALUE, true
        )
    }
}

// The lower index wins; without the friend's index neither side does.
@Composable
internal fun HandicapCompareBlock(myLabel: String, myIndex: Double, friendLabel: String, friendIndex: Double?) {
    // Both checks are strict, so equal indexes such as 14.2 and 14.2 leave neither side winning.
    val myWins = friendIndex != null && myIndex < friendIndex
    val frdWins = friendIndex != null && friendIndex < myIndex
    GCard {
        Text("HANDICAP", color = GSubtext, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each circle gets its own ring painter, and HandicapCircle passes it the wins flag
            // when the Canvas draws.
            HandicapCircle(myLabel, "%.1f".format(myIndex), myWins) { drawMyWinRing(it) }
            HandicapCircle(friendLabel, friendIndex?.let { "%.1f".format(it) } ?: "—", frdWins) { drawFriendWinRing(it) }
        }
    }
}

@Composable
private fun HandicapCircle(label: String, value: String, wins: Boolean, ring: DrawScope.(Boolean) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = GSubtext, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            // The Canvas is placed before the Text in the Box, so the value is drawn on top of the
            // ring.
            Canvas(Modifier.size(64.dp)) { ring(wins) }
            Text(value, color = if (wins) GGreen else GText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// My circle has a filled background; the friend's has none, so its ring is always drawn.
internal fun DrawScope.drawMyWinRing(wins: Boolean) {
    if (wins) drawRing(GGreen)
}

/**
 * The friend's ring is green when winning and border-coloured otherwise.
 */
internal fun DrawScope.drawFriendWinRing(wins: Boolean) = drawRing(if (wins) GGreen else GBorder)

private fun DrawScope.drawRing(color: Color) {
    // A stroke is centred on its path, so the radius is inset by half its width. On a 64.dp canvas
    // with a 3.dp stroke, the radius is 32 − 1.5 = 30.5.dp, and the outer edge meets the canvas
    // bounds.
    val stroke = 3.dp.toPx()
    drawCircle(color, radius = size.minDimension / 2 - stroke / 2, style = Stroke(stroke))
}

internal fun periodChipClick(period: StatsPeriod, statsPeriod: MutableState<StatsPeriod>) {
    // Writing the state makes every composable that reads statsPeriod recompose with the new
    // period.
    statsPeriod.value = period
}

@Composable
internal fun periodChipContent(period: StatsPeriod, selected: Boolean) {
    Text(
        period.label,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (selected) Color.White else GSubtext,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}

// Both best scores on one course; tapping opens the friend's best round there.
@Composable
internal fun SharedCourseRow(shared: SharedCourse, myLabel: String, friendLabel: String, onTapRound: (GolfRound) -> Unit) {
    // The whole card is the tap target. Its click handler comes from RoundTapAction, built from
    // the callback and the friend's best round on this course.
    GCard(modifier = Modifier.fillMaxWidth().clickable(onClick = RoundTapAction(onTapRound, shared.friendBestRound))) {
        Text(shared.name, color = GText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        CompRow("", myLabel, friendLabel, 0.0, 0.0, true)
        // Both bests are non-null here and are compared as doubles with lower winning, so -2
        // against +1 turns mine green.
        CompRow("Best", shared.myBest.toParString(), shared.friendBest.toParString(), shared.myBest.toDouble(), shared.friendBest.toDouble(), true)
    }
}
