/*
 * Lays out the text of a head-to-head round comparison, emitting each element directly into the
 * caller's layout so the caller decides how they stack. Font sizes, weights and theme colours set
 * the order of emphasis, and both dates use one formatter pattern so the two sides match.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Column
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
import com.welviren.golfsimple.shared.formatDate
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

// Card body comparing two players' rounds:
// the course name, a head-to-head heading, a divider, and each player's label and date.
@Composable
internal fun ComparativeScorecardCardContent(
    courseName: String,
    myLabel: String, myRound: GolfRound,
    friendName: String, friendRound: GolfRound,
    column: ColumnScope
) {
    // Filling the width lets a long course name wrap across the whole card.
    Text(courseName, color = GText, fontSize = 17.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth())
    Text("Best rounds head-to-head", color = GSubtext, fontSize = 13.sp)

    // The divider gets 10dp of space above and below it.
    HorizontalDivider(color = GBorder, modifier = Modifier.padding(vertical = 10.dp))

    // Player labels with their round dates on either side
    Row(Modifier.fillMaxWidth()) {
        // Both columns take weight 1f, so they split the width left after "vs" equally: in a 300dp
        // row with a 20dp "vs", each gets 140dp, keeping "vs" centred whatever the name lengths.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(myLabel, color = GText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(myRound.date.formatDate("MMM d, yy"), color = GSubtext, fontSize = 11.sp)
        }
        // Vertical centring places "vs" between the two-line columns rather than at their top.
        Text(
            "vs",
            color = GSubtext, fontSize = 12.sp,
            modifier = Modifier.align(Alignment.CenterVertically)
        )
        // End alignment pushes the friend's name and date to the right edge, mirroring the user's
        // side.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            Text(friendName, color = GText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(friendRound.date.formatDate("MMM d, yy"), color = GSubtext, fontSize = 11.sp)
        }
    }

}
