/*
 * Shows one friend's golf round full screen: a header with a back button and the friend's name,
 * then a scrolling list whose items come from friendRoundDetailScreenItems for that round. A
 * subtotal row sums par and both players' strokes over a group of combined holes. It shows each
 * total with its difference from par.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GText

@Composable fun FriendRoundDetailScreen(round: GolfRound, friendName: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(GDark).statusBarsPadding()) {
        Row(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = FriendScorecardSlots.roundDetailBackIcon)
            // Weight 1f lets the name take all the width left after the back button.
            Text(friendName, color = GText, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
        }
        // The list fills the rest of the column under the header, and its items are added by
        // friendRoundDetailScreenItems.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) { friendRoundDetailScreenItems(round) }
    }
}

/**
 * Each width sets one column, so the cells line up in a fixed order: label, blank yards, par, my
 * total, my to-par, friend total, friend to-par.
 */
@Composable internal fun CmpSubtotalRow(holes: List<CombinedHole>, label: String, wHole: Dp, wYds: Dp, wPar: Dp, wScore: Dp, wTP: Dp) {
    // A hole with no score adds 0 strokes while its par still counts. For example, pars 4 and 3
    // with my strokes 5 and none give a total of 5.
    val par = holes.sumOf { it.par }; val myTotal = holes.sumOf { it.myScore?.strokes ?: 0 }
    val frdTotal = holes.sumOf { it.friendScore?.strokes ?: 0 }
    // A positive difference means over par, so the example above gives 5 - 7 = -2.
    val myDiff = myTotal - par; val frdDiff = frdTotal - par
    Row(Modifier.background(GCard.copy(alpha = 0.8f)), Arrangement.Start, Alignment.Top) {
        CmpLbl(label, wHole); Spacer(Modifier.width(wYds))  // empty yards
        CmpData(par.toString(), wPar, subdued = true)
        CmpData(myTotal.toString(), wScore, bold = true)
        CmpTP(myDiff, wTP)
        CmpData(frdTotal.toString(), wScore, bold = true)
        CmpTP(frdDiff, wTP)
    }
}
