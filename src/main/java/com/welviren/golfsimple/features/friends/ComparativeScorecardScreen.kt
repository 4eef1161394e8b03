/*
 * Builds a side-by-side scorecard for two golf rounds. Both rounds' scores are keyed by hole
 * number and merged into one sorted list in which either player's score may be missing. That list
 * is then split into the first nine entries and the rest. A fixed top bar with a back button sits
 * above a lazy list. The list's sticky header labels the columns, and its single item is a card
 * holding the course name, per-hole rows, optional front and back subtotal bands and a closing
 * totals row. Local helper functions inside the card reach the derived hole lists, the isEighteen
 * flag and the column widths by closure, so they have to be declared after those values.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GBlue
import com.welviren.golfsimple.ui.theme.GCyan
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGold
import com.welviren.golfsimple.ui.theme.GNavy
import com.welviren.golfsimple.ui.theme.GNavyMid
import com.welviren.golfsimple.ui.theme.GScorecardAlt
import com.welviren.golfsimple.ui.theme.GScorecardRow
import com.welviren.golfsimple.ui.theme.GSheet
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.GTextDim
import com.welviren.golfsimple.ui.theme.GTextFaint

// Comparative scorecard screen: pairs both players' holes, splits them into
// front and back nine, and lays out the header and the hole list.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ComparativeScorecardScreen(
    myRound: GolfRound,
    friendRound: GolfRound,
    myLabel: String,
    friendName: String,
    courseName: String,
    onBack: () -> Unit
) {
    // associateBy keeps the last score when a round lists the same hole number twice, so each map
    // has at most one entry per hole.
    val myMap     = myRound.scores.associateBy { it.hole }
    val friendMap = friendRound.scores.associateBy { it.hole }
    // The union of both key sets, sorted ascending, gives a hole recorded by only one player its
    // own row. For example, my holes 1–9 and the friend's holes 1–18 give 18 entries.
    val allHoles  = (myMap.keys + friendMap.keys).toSortedSet()
    // Each CombinedHole gets the hole number and the two map lookups, and either lookup is null
    // when that player has no score for the hole.
    val combinedHoles = allHoles.map { h -> CombinedHole(h, myMap[h], friendMap[h]) }
    // The split is by position in the sorted list, not by hole number. If hole 3 is absent from
    // both rounds, the front list holds holes 1, 2 and 4–10, and hole 10 counts in the front
    // totals.
    val frontHoles    = combinedHoles.take(9)
    // drop(9) yields an empty list when there are nine or fewer holes, so back-nine sums are then
    // 0.
    val backHoles     = combinedHoles.drop(9)
    // Both rounds must be EIGHTEEN. If either has another format, the card shows "9 Holes", no
    // back-nine section and only the TOT column, even when the data holds holes past the ninth.
    val isEighteen    = (myRound.roundFormat == RoundFormat.EIGHTEEN &&
            friendRound.roundFormat == RoundFormat.EIGHTEEN)

    // The sticky header captions and the hole rows share these widths, so their columns line up.
    // wScore sizes the status badge cell in each hole row.
    val wHole  = 40.dp; val wYds = 44.dp; val wPar = 36.dp
    val wScore = 50.dp; val wTP  = 34.dp

    // statusBarsPadding keeps the title bar and the list below the system status bar on
    // edge-to-edge layouts.
    Column(
        Modifier.fillMaxSize().background(GDark).statusBarsPadding()
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)
        ) {
            // FriendScorecardSlots.comparisonBackIcon supplies the button's content, and the
            // button itself only forwards clicks to onBack.
            IconButton(onClick = onBack, content = FriendScorecardSlots.comparisonBackIcon)
            Text(
                text       = "Comparative Scorecard",
                color      = GText,
                fontWeight = FontWeight.Bold,
                fontSize   = 17.sp
            )
        }

        // The list is a sibling of the title Row, so the title stays fixed while the list scrolls.
        // fillMaxSize gives it the remaining height of the Column.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // stickyHeader is what needs the ExperimentalFoundationApi opt-in on this function. It
            // keeps the column captions pinned at the top while the card scrolls beneath them.
            stickyHeader {
                Row(
                    Modifier.fillMaxWidth().background(GNavy).padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("HOLE", color = GTextFaint, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(wHole))
                    Text("YDS",  color = GTextFaint, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(wYds))
                    Text("PAR",  color = GTextFaint, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(wPar).padding(end = 12.dp))
                    // Names are cut to six characters and uppercased to fit the 56.dp column, so
                    // "Alexander" shows as "ALEXAN". Blue marks my column and gold marks the
                    // friend's, the same gold used for the friend's totals.
                    Text(
                        myLabel.take(6).uppercase(),
                        color = GBlue, fontSize = 9.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.width(56.dp)
                    )
                    Text(
                        friendName.take(6).uppercase(),
                        color = GGold, fontSize = 9.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.width(56.dp)
                    )
                    Text("STATUS", color = GTextFaint, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(46.dp).padding(start = 8.dp))
                }
            }

            // One item holds the whole card, so every hole row is composed at once rather than
            // lazily per hole.
            item {
                Surface(Modifier.fillMaxWidth(), color = GNavyMid, shape = RoundedCornerShape(12.dp)) {
                    Column {
                        Row(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
                            // weight(1f) lets the course name take the whole width of the row
                            // inside the padding.
                            Text(
                                text       = courseName,
                                color      = GText,
                                fontWeight = FontWeight.SemiBold,
                                fontSize   = 14.sp,
                                modifier = Modifier.weight(1f),
                                
                            )
                        }
                        Row(Modifier.padding(start = 16.dp, bottom = 10.dp)) {
                            Text(
                                text     = if (isEighteen) "18 Holes" else "9 Holes",
                                color    = GTextDim,
                                fontSize = 11.sp,
                                modifier = Modifier.weight(1f)
                            )
                        }

                        // A score is coloured against the hole's par. For par 4, a 3 is cyan, a 4
                        // is plain text, a 5 is orange and a 6 or more is red. A missing score
                        // stays plain.
                        fun scoreColor(gross: Int?, par: Int): Color = when {
                            gross == null -> GText
                            gross < par   -> GCyan
                            gross == par  -> GText
                            gross == par + 1 -> Color(0xFFFFA040)
                            else          -> Color(0xFFFF6060)
                        }
                        // Fewer strokes win, so mine 4 against theirs 5 gives "WIN" and 5 against
                        // 4 gives "LOSE". If either side has no score, a dash is shown instead of
                        // a result.
                        fun statusBadge(mine: Int?, theirs: Int?): Pair<String, Color> {
                            if (mine == null || theirs == null) return "—" to GTextFaint
                            return when {
                                mine < theirs  -> "WIN"    to GCyan
                                mine > theirs  -> "LOSE"   to Color(0xFFFF6060)
                                else           -> "TIE"    to Color(0xFFA0A0B0)
                            }
                        }

                        // Each call draws one hole as a full-width row whose cells use the shared
                        // widths, in header order: hole, yards, par, my gross, friend's gross,
                        // status.
                        @Composable
                        fun TableHoleRow(ch: CombinedHole, isOut: Boolean) {
                            // Par comes from my score first, then the friend's score, and falls
                            // back to 4 when neither side recorded one.
                            val holePar = ch.myScore?.par ?: ch.friendScore?.par ?: 4
                            // Row stripes follow the hole number's parity, not list position. Odd
                            // holes get GScorecardRow and even holes GScorecardAlt, so a skipped
                            // number puts two rows of one colour together.
                            val bg = if (ch.num % 2 != 0) GScorecardRow else GScorecardAlt
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().background(bg).padding(vertical = 4.dp)
                            ) {
                                // When isOut is true the hole number is coloured cyan. The screen
                                // passes true only for back-nine rows.
                                Text(
                                    text       = "${ch.num}",
                                    color      = if (isOut) GCyan else GText,
                                    fontWeight = FontWeight.Bold,
                                    fontSize   = 14.sp,
                                    modifier   = Modifier.width(wHole)
                                )
                                // Yardage prefers my record, then the friend's, and shows "-" if
                                // neither has one.
                                Text(
                                    text     = (ch.myScore?.yardage ?: ch.friendScore?.yardage)?.toString() ?: "-",
                                    color    = GTextDim,
                                    fontSize = 11.sp,
                                    modifier = Modifier.width(wYds)
                                )
                                Text(
                                    text     = "$holePar",
                                    color    = GTextDim,
                                    fontSize = 13.sp,
                                    modifier = Modifier.width(wPar).padding(end = 12.dp)
                                )
                                // The displayed gross is the hole's strokes. The totals below add
                                // up the same values.
                                val mineGross  = ch.myScore?.strokes
                                val theirGross = ch.friendScore?.strokes
                                // Both grosses are centred in the same 56.dp width as the name
                                // captions above them. Each is coloured against the shared
                                // holePar, not against its own player's par.
                                Text(
                                    text       = mineGross?.toString() ?: "-",
                                    color      = scoreColor(mineGross, holePar),
                                    fontWeight = FontWeight.Bold,
                                    fontSize   = 14.sp,
                                    textAlign  = androidx.compose.ui.text.style.TextAlign.Center,
                                    modifier   = Modifier.width(56.dp)
                                )
                                Text(
                                    text       = theirGross?.toString() ?: "-",
                                    color      = scoreColor(theirGross, holePar),
                                    fontWeight = FontWeight.Bold,
                                    fontSize   = 14.sp,
                                    textAlign  = androidx.compose.ui.text.style.TextAlign.Center,
                                    modifier   = Modifier.width(56.dp)
                                )
                                // The badge is taken from the same two grosses shown in the row,
                                // so a hole missing either score shows a dash.
                                val (label, badgeColor) = statusBadge(mineGross, theirGross)
                                Box(
                                    contentAlignment = Alignment.Center,
                                    modifier = Modifier.width(wScore).padding(start = 8.dp)
                                ) {
                                    // The badge background is the badge colour at 15% alpha, and
                                    // the label text uses the full colour.
                                    Surface(
                                        shape = RoundedCornerShape(4.dp),
                                        color = badgeColor.copy(alpha = 0.15f)
                                    ) {
                                        Text(
                                            text      = label,
                                            color     = badgeColor,
                                            fontSize  = 8.sp,
                                            fontWeight = FontWeight.Bold,
                                            modifier  = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                                        )
                                    }
                                }
                            }
                        }

                        // Draws a centred cyan caption across the width. The color argument only
                        // changes the background and defaults to GNavyMid.
                        @Composable
                        fun TableLabelRow(text: String, color: Color = GNavyMid) {
                            Box(
                                contentAlignment = Alignment.Center,
                                modifier = Modifier.fillMaxWidth().background(color).padding(vertical = 6.dp)
                            ) {
                                Text(text, color = GCyan, fontWeight = FontWeight.Bold, fontSize = 12.sp, letterSpacing = 1.sp)
                            }
                        }

                        @Composable
                        fun TableTotalRow() {
                            // Totals row; OUT and IN columns are added for the 18-hole format
                            val mf9  = frontHoles.sumOf  { it.myScore?.strokes ?: 0 }
                            val tf9  = frontHoles.sumOf  { it.friendScore?.strokes ?: 0 }
                            val mb9  = backHoles.sumOf   { it.myScore?.strokes ?: 0 }
                            val tb9  = backHoles.sumOf   { it.friendScore?.strokes ?: 0 }
                            // A missing hole adds 0 to these sums. Front and back split
                            // combinedHoles, so mTot always equals mf9 + mb9 and tTot equals tf9 +
                            // tb9.
                            val mTot = combinedHoles.sumOf { it.myScore?.strokes ?: 0 }
                            val tTot  = combinedHoles.sumOf { it.friendScore?.strokes ?: 0 }
                            // The totals row uses its own fixed dark colour with tonal elevation,
                            // so it stands apart from the GSheet subtotal bands.
                            Surface(color = Color(0xFF0D2240), tonalElevation = 6.dp) {
                                Row(Modifier.height(IntrinsicSize.Min).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // In 18-hole format OUT, IN and TOT each take a third of the
                                    // width through weight(1f). Otherwise TOT fills the row alone.
                                    if (isEighteen) {
                                        // OUT col
                                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                            // The weighted label takes the leftover space, which
                                            // pushes the two 48.dp numbers to the right edge of
                                            // their column.
                                            Text("OUT ", color = GCyan, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(start=6.dp).weight(1f))
                                            Text("$mf9", color = GText, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign=androidx.compose.ui.text.style.TextAlign.Center, modifier=Modifier.width(48.dp))
                                            Text("$tf9", color = GGold, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign=androidx.compose.ui.text.style.TextAlign.Center, modifier=Modifier.width(48.dp))
                                        }
                                        // fillMaxHeight inside the Row, sized to its intrinsic
                                        // height, gives a divider as tall as the neighbouring text.
                                        Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.12f)))
                                        // IN col
                                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                            Text("IN  ", color = GCyan, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(start=6.dp).weight(1f))
                                            Text("$mb9", color = GText, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign=androidx.compose.ui.text.style.TextAlign.Center, modifier=Modifier.width(48.dp))
                                            Text("$tb9", color = GGold, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign=androidx.compose.ui.text.style.TextAlign.Center, modifier=Modifier.width(48.dp))
                                        }
                                        Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.12f)))
                                    }
                                    // TOT col
                                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                        Text("TOT ",
                                            color = GCyan, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                                            modifier = Modifier.padding(start=6.dp).weight(1f))
                                        Text("$mTot", color = GText, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign=androidx.compose.ui.text.style.TextAlign.Center, modifier=Modifier.width(48.dp))
                                        Text("$tTot", color = GGold, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign=androidx.compose.ui.text.style.TextAlign.Center, modifier=Modifier.width(48.dp))
                                    }
                                }
                            }
                        }

                        // The body order is: front band, front rows, front subtotal, back band,
                        // back rows and back subtotal. The totals row closes the card in both
                        // formats.
                        Column {
                            if (isEighteen) {
                                TableLabelRow("FRONT 9")
                                frontHoles.forEach { ch -> TableHoleRow(ch, isOut = false) }
                                TableLabelRow("◄ FRONT TOTAL ►", GNavyMid)
                                val f_my  = frontHoles.sumOf { it.myScore?.strokes ?: 0 }
                                val f_th  = frontHoles.sumOf { it.friendScore?.strokes ?: 0 }
                                // Uses the same par fallback as each hole row (mine, then theirs,
                                // then 4), over the holes I have strokes on, as GolfRound.totalPar.
                                val f_par = frontHoles.filter { it.myScore?.strokes != null }.sumOf { it.myScore?.par ?: it.friendScore?.par ?: 4 }
                                Surface(color = GSheet) {
                                    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text("OUT ", color = GCyan, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp).weight(1f))
                                        Text("$f_my", color = GText, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.width(48.dp))
                                        Text("$f_th", color = GGold, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.width(48.dp))
                                        // My front total to par: 40 against par 36 shows "(+4)",
                                        // 35 shows "(-1)" and 36 shows "(E)".
                                        Text("(${(f_my - f_par).toParString()})", color = GText, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.width(80.dp))
                                    }
                                }
                                TableLabelRow("BACK 9", GNavyMid)
                                // Passing isOut = true here is what colours back-nine hole numbers
                                // cyan.
                                backHoles.forEach { ch -> TableHoleRow(ch, isOut = true) }
                                TableLabelRow("◄ BACK TOTAL ►", GNavyMid)
                                val b_my  = backHoles.sumOf { it.myScore?.strokes ?: 0 }
                                val b_th  = backHoles.sumOf { it.friendScore?.strokes ?: 0 }
                                // This mirrors the front-nine par. With holes 10–18 all par 4 and
                                // my strokes recorded on 10–17 only, b_par is 32 and b_my sums
                                // those eight holes.
                                val b_par = backHoles.filter { it.myScore?.strokes != null }.sumOf { it.myScore?.par ?: it.friendScore?.par ?: 4 }
                                Surface(color = GSheet) {
                                    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text("IN  ", color = GCyan, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp).weight(1f))
                                        Text("$b_my", color = GText, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.width(48.dp))
                                        Text("$b_th", color = GGold, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.width(48.dp))
                                        // Only my back-nine total gets a to-par figure, worked out
                                        // from b_par as on the front.
                                        Text("(${(b_my - b_par).toParString()})", color = GText, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.width(80.dp))
                                    }
                                }
                            } else {
                                // Only the first nine rows are listed here. Any holes after the
                                // ninth get no row but still count in the TOT column below.
                                TableLabelRow("FRONT 9")
                                frontHoles.forEach { ch -> TableHoleRow(ch, isOut = false) }
                            }
                            // The totals row is drawn after either branch. In 18-hole format it
                            // repeats the front and back sums beside the total.
                            TableTotalRow()
                        }
                    }
                }
            }
        }
    }
}
