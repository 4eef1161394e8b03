/*
 * Draws cells for a friend's round: a single stat cell and a subtotal row of par, strokes, score
 * to par and putts. The row takes each column width from its caller so its cells line up with the
 * scorecard columns, and it builds each cell through ScoLbl and ScoData.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

// A single statistic: the value in bold above its small label.
@Composable
internal fun FrdStatCell(label: String, value: String, color: Color = GText, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = GSubtext, fontSize = 10.sp)
    }
}

// Subtotal of par, strokes and score to par over the given holes; as in GolfRound.totalPar, only
// holes with strokes add par.
@Composable
internal fun FrdSubtotalRow(scores: List<HoleScore>, label: String, wHole: Dp, wYds: Dp, wPar: Dp, wSco: Dp, wTP: Dp) {
    // Leaving out unplayed holes keeps the to-par figure right during a round: with pars 4, 4, 3
    // played in 5, 4, 3 and the other holes blank, par is 11 and score 12, so the row shows one
    // over.
    val par   = scores.filter { it.strokes != null }.sumOf { it.par }
    val score = scores.sumOf { it.strokes ?: 0 }
    // Positive means over par: par 36 with 40 strokes gives 4.
    val vt    = score - par
    Row(modifier = Modifier.background(GCard.copy(alpha = 0.8f)), verticalAlignment = Alignment.Top) {
        ScoLbl(label, wHole)
        // The yards column stays blank but keeps its width, so the cells after it stay aligned.
        Spacer(Modifier.width(wYds))
        ScoData(par.toString(),             wPar, subdued = true)
        ScoData(score.toString(),           wSco, bold = true)
        // Even par counts as green, the same as under par.
        ScoData(vt.toParString(), wTP,   bold = true, color = if (vt <= 0) GGreen else ScoreBogey)
        // Putts reuse the par width, and holes with no putts recorded add nothing.
        ScoData(scores.sumOf { it.putts ?: 0 }.toString(), wPar, subdued = true)
    }
}
