/*
 * Builds the Compose UI for viewing a friend's golf round: list items for a round-detail screen,
 * fixed-width table cells, and two scorecard wrappers. friendRoundDetailScreenItems adds its items
 * to a lazy list in a fixed order. The Cmp* cell helpers give text a fixed width and height, so
 * cells from different rows line up into columns. ComparativeScorecardBody and FriendScorecardView
 * each wrap delegated content in a rounded card Surface, passing it column widths and front/back
 * nine hole data.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GCard as GCardColor
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

/**
 * Items appear in call order: detail card, breakdown, scorecard, then a 32dp spacer that keeps the
 * last item off the bottom edge of the list.
 */
internal fun LazyListScope.friendRoundDetailScreenItems(round: GolfRound) {

    // Inside item, `this` is the LazyItemScope, which is handed on to the card.
    item { friendRoundDetailCard(round, this) }

    friendRoundBreakdownItem(round)

    friendRoundScorecardItem(round)
    item { Spacer(Modifier.height(32.dp)) }
}


@Composable
private fun friendRoundDetailCard(round: GolfRound, scope: LazyItemScope) {
    GCard {
        RoundDetailCardContent(round)
    }
}

/**
 * Text colour is chosen in order: an explicit color wins, otherwise subdued picks GSubtext,
 * otherwise GText; e.g. subdued = true with color = null gives GSubtext.
 */
@Composable
internal fun CmpData(
    text: String,
    width: Dp,
    subdued: Boolean = false,
    color: Color? = null,
    bold: Boolean = false
) {
    // The fixed 34dp height plus wrapContentHeight centres the text vertically in its box, so data
    // cells in a row share one baseline band.
    Text(
        text,
        modifier = Modifier
            .width(width)
            .height(34.dp)
            .wrapContentHeight(),
        color = color ?: (if (subdued) GSubtext else GText),
        fontSize = 14.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

@Composable
internal fun CmpHdr(text: String, width: Dp) {
    // Header cells are shorter (28dp) and limited to one line, so a long label cannot wrap and
    // grow the header row.
    Text(
        text,
        modifier = Modifier
            .width(width)
            .height(28.dp)
            .wrapContentHeight(),
        color = GSubtext,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.3.sp,
        textAlign = TextAlign.Center,
        maxLines = 1
    )
}

@Composable
internal fun CmpLbl(text: String, width: Dp, color: Color = GSubtext) {
    // Label cells are 36dp tall, slightly taller than data cells.
    Text(
        text,
        modifier = Modifier
            .width(width)
            .height(36.dp)
            .wrapContentHeight(),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center
    )
}

@Composable
internal fun CmpTP(toPar: Int?, width: Dp) {
    // A null to-par shows an en dash; any other value is formatted by toParString.
    val s = toPar?.let { it.toParString() } ?: "–"
    // Even par or better is green, over par uses ScoreBogey, and missing values are subdued; e.g.
    // -2 and 0 are green, +1 is ScoreBogey.
    val color = if (toPar != null) {
        if (toPar <= 0) GGreen else ScoreBogey
    } else GSubtext
    Text(
        s,
        modifier = Modifier
            .width(width)
            .height(34.dp)
            .wrapContentHeight(),
        color = color,
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
}


// =============================================================================
// COMPARATIVE SCORECARD VIEW
// =============================================================================

@Composable
internal fun ComparativeScorecardBody(
    myRound: GolfRound,
    friendRound: GolfRound,
    myLabel: String,
    friendName: String,
    combinedHoles: List<CombinedHole>,
    isEighteen: Boolean,
    backHoles: List<CombinedHole>,
    wHole: Dp,
    wYds: Dp,
    wPar: Dp,
    wScore: Dp,
    wTP: Dp,
    frontHoles: List<CombinedHole>,
    scope: LazyItemScope
) {
    // Both round totals are read once here and passed down for the totals row.
    val myTP = myRound.totalToPar
    val frdTP = friendRound.totalToPar

    // Truncated headers for comparative view
    val myNameHdr = myLabel.take(7).uppercase()
    // Names are cut to their first seven characters and uppercased to fit the narrow score
    // columns; "Alexander" becomes "ALEXAND", and shorter names are kept whole.
    val frdNameHdr = friendName.take(7).uppercase()

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = GCardColor
    ) {
        // The content gets both rounds and the caller's front/back hole lists, and isEighteen
        // decides whether the back nine is drawn.
        comparativeScorecardContent(
            combinedHoles = combinedHoles,
            isEighteen = isEighteen,
            backHoles = backHoles,
            wHole = wHole,
            wYds = wYds,
            wPar = wPar,
            wScore = wScore,
            wTP = wTP,
            myNameHdr = myNameHdr,
            frdNameHdr = frdNameHdr,
            frontHoles = frontHoles,
            myRound = myRound,
            myTP = myTP,
            frdTP = frdTP,
            friendRound = friendRound
        )
    }
}

// =============================================================================
// FRIEND SCORECARD VIEW
// =============================================================================

@Composable
internal fun FriendScorecardView(round: GolfRound) {
    // Column widths
    val wHole = 42.dp
    // Together with wHole these widths total 222dp, and every row uses them so headers and cells
    // stay aligned.
    val wYds  = 46.dp
    val wPar  = 39.dp
    val wSco  = 58.dp
    val wTP   = 37.dp

    // The first nine scores are the front nine and the rest the back; a nine-hole round yields an
    // empty back list, since take and drop accept shorter lists.
    val frontScores = round.scores.take(9)
    val backScores = round.scores.drop(9)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = GCardColor
    ) {
        friendScorecardContent(
            round = round,
            backScores = backScores,
            wHole = wHole,
            wYds = wYds,
            wPar = wPar,
            wSco = wSco,
            wTP = wTP,
            frontScores = frontScores
        )
    }
}
