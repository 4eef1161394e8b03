/*
 * Renders a friend's round summary inside the caller's Column: course text lines first, then a
 * divider, then one row of labelled stat cells drawn by FrdStatCell. As a ColumnScope extension,
 * it can only be called inside a Column, while the Modifier.weight calls resolve against each
 * inner Row's scope.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.shared.formatDate
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GGold
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

// Course header and stat row of a friend's round; 18-hole rounds also show front and back nine.
@Composable
internal fun ColumnScope.RoundDetailCardContent(round: GolfRound) {
    Text(
        text     = round.courseName,
        color    = GText,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
    // An empty location adds no line, but a string of only spaces still gets one, because only
    // emptiness is checked.
    if (round.courseLocation.isNotEmpty()) {
        Text(text = round.courseLocation, color = GSubtext, fontSize = 13.sp)
    }
    // Tee set and formatted date share one line, so a teeSet of Blue gives "Blue tees · " followed
    // by the date.
    Text(
        text     = "${round.teeSet} tees · ${round.date.formatDate()}",
        color    = GSubtext,
        fontSize = 13.sp
    )

    HorizontalDivider(
        modifier = Modifier.padding(vertical = 10.dp),
        color    = GBorder
    )

    // Any format other than EIGHTEEN takes the else branch, which drops the Front and Back cells
    // and leaves four cells instead of six.
    if (round.roundFormat == RoundFormat.EIGHTEEN) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Every cell gets weight 1f, so the six cells split the row width equally, one sixth
            // each.
            FrdStatCell("Total",   "${round.totalStrokes}", modifier = Modifier.weight(1f))
            FrdStatCell("Par",     "${round.totalPar}",     modifier = Modifier.weight(1f))
            // Even par or under, such as a totalToPar of 0 or -2, is colored GGreen, while any
            // value above zero, such as 3, gets ScoreBogey.
            FrdStatCell(
                "To Par", round.totalToPar.toParString(),
                if (round.totalToPar <= 0) GGreen else ScoreBogey,
                Modifier.weight(1f)
            )
            FrdStatCell("Front",   "${round.frontNine}",    modifier = Modifier.weight(1f))
            FrdStatCell("Back",    "${round.backNine}",     modifier = Modifier.weight(1f))
            FrdStatCell("Diff",    round.differentialString, GGold, Modifier.weight(1f))
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With four equal weights, each cell takes a quarter of the row width.
            FrdStatCell("Total",   "${round.totalStrokes}", modifier = Modifier.weight(1f))
            FrdStatCell("Par",     "${round.totalPar}",     modifier = Modifier.weight(1f))
            FrdStatCell(
                "To Par", round.totalToPar.toParString(),
                if (round.totalToPar <= 0) GGreen else ScoreBogey,
                Modifier.weight(1f)
            )
            FrdStatCell("Diff",    round.differentialString, GGold, Modifier.weight(1f))
        }
    }
}
