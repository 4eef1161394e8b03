/*
 * Two stateless composables for the friends screen, driven entirely by caller-supplied values. The
 * cell stacks a "PAR n" header, a divider, and two name/score rows: the user's own first, then the
 * friend's. Each score is shown signed to one decimal, or as a dash when absent. The caller
 * decides who wins, and the winner's score is tinted green. The paywall label switches between a
 * spinner and fixed price text depending on whether a purchase is in progress.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

// The composable cell content that shows a par's label and both players' scores,
// and the label inside the paywall button.

@Composable
private fun ParTypeCellContent(
    par: Int,
    myLabel: String,
    myA: Double?,
    myWins: Boolean,
    friendName: String,
    frdA: Double?,
    frdWins: Boolean
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("PAR $par",
            color = GSubtext, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp
        )
        HorizontalDivider(color = GBorder,
            modifier = Modifier.padding(vertical = 8.dp))
        Row(
            modifier              = Modifier.fillMaxWidth(),
            verticalAlignment     = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1f lets the label take all leftover width, which pins the score to the right
            // edge; maxLines = 1 keeps long labels from wrapping the row.
            Text(myLabel, color = GSubtext, fontSize = 11.sp, maxLines = 1, modifier = Modifier.weight(1f))
            Text(
                text       = if (myA != null) {
                    // Zero and negatives print as-is and positives get an explicit plus, e.g. 0.0
                    // → "0.0", -2.0 → "-2.0", 1.5 → "+1.5"; the decimal separator follows the
                    // default locale.
                    if (myA <= 0) String.format("%.1f", myA) else String.format("+%.1f", myA)
                } else "–",
                color      = when { myWins -> GGreen; myA == null -> GSubtext; else -> GText },
                fontSize   = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(4.dp))
        Row(
            modifier              = Modifier.fillMaxWidth(),
            verticalAlignment     = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(friendName, color = GSubtext, fontSize = 11.sp, maxLines = 1, modifier = Modifier.weight(1f))
            Text(
                text       = if (frdA != null) {
                    // Same sign and colour rules as the user's row, applied to the friend's value.
                    if (frdA <= 0) String.format("%.1f", frdA) else String.format("+%.1f", frdA)
                } else "–",
                color      = when { frdWins -> GGreen; frdA == null -> GSubtext; else -> GText },
                fontSize   = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun RowScope.PaywallButtonLabel(isPurchasing: Boolean) {
    // While a purchase runs, a small white spinner replaces the text, so the label cannot read as
    // tappable during that time.
    if (isPurchasing) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Upgrade — $1.99 / month",
            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
        )
    }
}
