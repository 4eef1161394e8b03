/*
 * Renders one friend's round as a read-only table that scrolls sideways. The caller supplies the
 * round, its front and back nine score lists, and one width per column. Header, hole rows,
 * subtotal rows and the total row all reuse those widths so their cells line up. Hole rows follow
 * the order of round.scores. For EIGHTEEN rounds, an OUT row goes after hole 9 and an IN row after
 * the last hole. The total row always comes last.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

/**
 * Read-only scorecard: header row, one row per hole, front and back subtotals
 * for 18-hole rounds and a total row, scrolling horizontally.
 */
@Composable
internal fun friendScorecardContent(
    round: GolfRound,
    frontScores: List<HoleScore>,
    backScores: List<HoleScore>,
    wHole: Dp,
    wYds: Dp,
    wPar: Dp,
    wSco: Dp,
    wTP: Dp,
) {
    // The scroll sits on the whole column rather than on each row, so every row shifts together
    // and columns stay aligned.
    Column(modifier = Modifier.horizontalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
        ) {
        Row(modifier = Modifier.background(GBorder),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
            ) {
            ScoHdr("HOLE", wHole); ScoHdr("YDS", wYds); ScoHdr("PAR", wPar)
            // PUTTS borrows the par width; the hole and total rows do the same for their putts
            // cells.
            ScoHdr("SCORE", wSco); ScoHdr("±", wTP); ScoHdr("PUTTS", wPar)
        }

        // The index is ignored. Shading follows hole-number parity: even holes get GCard and odd
        // holes GDark.
        round.scores.forEachIndexed { _, s ->
            Row(Modifier.background(if (s.hole % 2 == 0) GCard else GDark),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                ScoData(s.hole.toString(), wHole)
                ScoData(s.yardage?.toString() ?: "–", wYds, subdued = true)
                // The to-par cell below is green for par or better (-1 or 0) and ScoreBogey for +1
                // or worse. A null toPar shows a dash with no colour.
                ScoData(s.par.toString(), wPar)
                // SCORE column
                ScoScoreBox(s, wSco)
                // TO PAR
                ScoData(s.toPar?.let { it.toParString() } ?: "–", wTP,
                    color = s.toPar?.let { toPar -> if (toPar <= 0) GGreen else ScoreBogey })
                ScoData(s.putts?.toString() ?: "–", wPar, subdued = true)
            }

            // OUT appears only if a score with hole 9 exists; its sums come from the caller's
            // frontScores.
            if (round.roundFormat == RoundFormat.EIGHTEEN && s.hole == 9) {
                FrdSubtotalRow(frontScores, "OUT", wHole, wYds, wPar, wSco, wTP)
            }
        }

        // Back nine subtotal (18-hole only), then the total
        if (round.roundFormat == RoundFormat.EIGHTEEN) {
            FrdSubtotalRow(backScores, "IN", wHole, wYds, wPar, wSco, wTP)
        }

        val totalToPar = round.totalToPar
        Row(Modifier.background(GGreen.copy(alpha = 0.12f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            ScoLbl("TOT", wHole, bold = true, color = GText)
            // No yardage total is shown, so a blank of yardage width keeps the later cells under
            // their headers.
            Spacer(Modifier.width(wYds))
            ScoData(round.totalPar.toString(), wPar)
            ScoData(round.totalStrokes.toString(), wSco, bold = true, color = GGreen)
            ScoData(totalToPar.toParString(), wTP, bold = true,
                color = if (totalToPar <= 0) GGreen else ScoreBogey)
            // Missing putts count as zero, so 2, null and 3 total 5.
            ScoData(round.scores.sumOf { it.putts ?: 0 }.toString(), wPar, subdued = true)
        }
    }
}
