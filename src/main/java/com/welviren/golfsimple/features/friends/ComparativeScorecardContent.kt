/*
 * Renders a two-player golf scorecard side by side in a horizontally scrollable column. The Dp
 * widths passed in are reused by the header, hole, subtotal and totals rows, so the columns line
 * up. Hole rows follow the order of combinedHoles. For eighteen-hole rounds, an OUT subtotal comes
 * after hole 9 and an IN subtotal after the last hole.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GText

// Lays out the comparative scorecard: the header row, each hole row, the front
// and back subtotals, and the totals row.
@Composable
internal fun comparativeScorecardContent(
    combinedHoles: List<CombinedHole>,
    isEighteen: Boolean,
    backHoles: List<CombinedHole>,
    wHole: Dp,
    wYds: Dp,
    wPar: Dp,
    wScore: Dp,
    wTP: Dp,
    myNameHdr: String, frdNameHdr: String,
    frontHoles: List<CombinedHole>,
    myRound: GolfRound, myTP: Int, frdTP: Int, friendRound: GolfRound
) {

    // Horizontal scrolling lets the seven fixed-width columns run wider than the screen.
    Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {

        // ── Header ───────────────────────────────────────────
    Row(modifier = Modifier.background(GBorder)) {
        CmpHdr("HOLE", wHole); CmpHdr("YDS", wYds); CmpHdr("PAR", wPar)
        CmpHdr(myNameHdr, wScore); CmpHdr("±", wTP)
        CmpHdr(frdNameHdr, wScore); CmpHdr("±", wTP)
    }

    // ── Hole rows ────────────────────────────────────────
    for (ch in combinedHoles) {
        // Shading follows the hole number, not the list position: hole 1 gets GDark and hole 2
        // gets GCard.
        Row(modifier = Modifier.background(if (ch.num % 2 == 0) GCard else GDark)) {
            CmpData(ch.num.toString(), wHole)
            // A missing yardage shows a dash instead of a number.
            CmpData(ch.yardage?.toString() ?: "–", wYds, subdued = true)
            CmpData(ch.par.toString(), wPar)
            CmpScoreBox(ch.myScore, wScore)
            CmpTP(ch.myScore?.toPar, wTP)
            CmpScoreBox(ch.friendScore, wScore)
            CmpTP(ch.friendScore?.toPar, wTP)
        }
        // OUT appears only if a hole numbered 9 exists, and it sits directly below that hole's
        // row.
        if (isEighteen && ch.num == 9) {
            CmpSubtotalRow(frontHoles, "OUT", wHole, wYds, wPar, wScore, wTP)
        }
    }
    // IN is added after the loop, so it follows whichever hole is last in the list.
    if (isEighteen) {
        CmpSubtotalRow(backHoles, "IN", wHole, wYds, wPar, wScore, wTP)
    }

    // ── Totals ───────────────────────────────────────────
    Row(modifier = Modifier.background(GGreen.copy(alpha = 0.12f))) {
        CmpLbl("TOT", wHole, GText)
        // No total yardage is shown, so this gap keeps the par column aligned.
        Spacer(modifier = Modifier.width(wYds))
        CmpData(myRound.totalPar.toString(), wPar)
        // The lower to-par is shown in green. On a tie, as with myTP = 2 and frdTP = 2, both
        // totals are green.
        CmpData(myRound.totalStrokes.toString(), wScore, bold = true,
            color = if (myTP <= frdTP) GGreen else GText)
        CmpTP(myTP, wTP)
        CmpData(friendRound.totalStrokes.toString(), wScore, bold = true,
            color = if (frdTP <= myTP) GGreen else GText)
        CmpTP(frdTP, wTP)
    }
    }
}
