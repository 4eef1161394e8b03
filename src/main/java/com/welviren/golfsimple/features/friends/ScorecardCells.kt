/*
 * Composables that draw fixed-size scorecard grid cells and append round views to a lazy list.
 * Header cells are 28dp tall and label and data cells are 34dp, each with a caller-given width.
 * Because of these fixed sizes, cells of the same width stack into aligned columns and cells in a
 * row share one height. The LazyListScope extensions each add whole list items, and
 * comparativeScorecardItems adds a summary card, the comparison body and a bottom spacer in that
 * order.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.ScoringBreakdownCard
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

/**
 * Column header cell. Applying wrapContentHeight after the fixed height lets the text take its own
 * height and sit centered inside the 28dp box instead of stretching to fill it.
 */
@Composable
internal fun ScoHdr(text: String, width: Dp) {
    Text(
        text = text,
        modifier = Modifier
            .width(width)
            .height(28.dp)
            .wrapContentHeight(),
        color = GSubtext,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Row label cell. Its 34dp height matches ScoData, so a label lines up with the data cells in the
 * same row; bold switches to the heaviest Black weight rather than Bold.
 */
@Composable
internal fun ScoLbl(
    text: String,
    width: Dp,
    bold: Boolean = false,
    color: Color = GSubtext
) {
    Text(
        text = text,
        modifier = Modifier
            .width(width)
            .height(34.dp)
            .wrapContentHeight(),
        color = color,
        fontSize = 11.sp,
        fontWeight = if (bold) FontWeight.Black else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

/**
 * Row value cell, drawn at 14sp, which is larger than the 11sp labels and 10sp headers.
 */
@Composable
internal fun ScoData(
    text: String,
    width: Dp,
    subdued: Boolean = false,
    color: Color? = null,
    bold: Boolean = false
) {
    Text(
        text = text,
        modifier = Modifier
            .width(width)
            .height(34.dp)
            .wrapContentHeight(),
        // An explicit color wins over the subdued/normal text color.
        color = color ?: (if (subdued) GSubtext else GText),
        fontSize = 14.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

/**
 * Adds the round's scoring breakdown as a single list item.
 */
internal fun LazyListScope.friendRoundBreakdownItem(round: GolfRound) {
    item { ScoringBreakdownCard(round.scoringBreakdown) }
}

/**
 * Adds the friend's full scorecard as a single list item.
 */
internal fun LazyListScope.friendRoundScorecardItem(round: GolfRound) {
    item { FriendScorecardView(round) }
}

/**
 * Adds three items in a fixed order and forwards every argument unchanged. The width values go to
 * the body unchanged, so its columns use the same sizes the caller chose.
 */
private fun LazyListScope.comparativeScorecardItems(
    courseName: String,
    myLabel: String,
    myRound: GolfRound,
    friendName: String,
    friendRound: GolfRound,
    combinedHoles: List<CombinedHole>,
    isEighteen: Boolean,
    backHoles: List<CombinedHole>,
    wHole: Dp,
    wYds: Dp,
    wPar: Dp,
    wScore: Dp,
    wTP: Dp,
    frontHoles: List<CombinedHole>
) {
    item {
        comparativeScorecardCard(
            courseName,
            myLabel,
            myRound,
            friendName,
            friendRound
        )
    }
    // Inside this item lambda, this is the item's LazyItemScope, which is passed on as scope.
    item {
        ComparativeScorecardBody(
            myRound = myRound,
            friendRound = friendRound,
            myLabel = myLabel,
            friendName = friendName,
            combinedHoles = combinedHoles,
            isEighteen = isEighteen,
            backHoles = backHoles,
            wHole = wHole,
            wYds = wYds,
            wPar = wPar,
            wScore = wScore,
            wTP = wTP,
            frontHoles = frontHoles,
            scope = this
        )
    }
    // Leaves 40dp of empty space after the body at the end of these items.
    item { Spacer(Modifier.height(40.dp)) }
}

/**
 * Wraps the summary content in a GCard and passes the card lambda's receiver through as column.
 */
@Composable
private fun LazyItemScope.comparativeScorecardCard(
    courseName: String,
    myLabel: String,
    myRound: GolfRound,
    friendName: String,
    friendRound: GolfRound
) {
    GCard {
        ComparativeScorecardCardContent(
            courseName = courseName,
            myLabel = myLabel,
            myRound = myRound,
            friendName = friendName,
            friendRound = friendRound,
            column = this
        )
    }
}
