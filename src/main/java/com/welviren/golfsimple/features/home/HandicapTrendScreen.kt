/*
 * Shows how the handicap index has moved over time: the current index, the change from the most
 * recent round, a small line chart, and one card per round. HandicapTrendScreen rebuilds a
 * chronological list of HandicapTrendPoint values from the store's rounds, recomputing an index
 * after each round with HandicapIndex.calculate over a window of recent differentials. That one
 * list feeds both HCPLineChart, which scales the values onto snapped gridlines, and HCPTrendRow,
 * which formats each point's differential and delta with the same 0.005 threshold. An info button
 * flips a local flag that shows HandicapInfoDialog, a static explanation with a reference table.
 */
package com.welviren.golfsimple.features.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.HandicapIndex
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.SectionHeader
import com.welviren.golfsimple.shared.formatDate
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GCard as GCardColor
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGold
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

// ── Handicap Trend Detail Screen ─────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HandicapTrendScreen(
    store: AppDataStore,
    onBack: () -> Unit
) {
    // Collecting both flows as state makes the screen recompose whenever the store emits a new
    // round list or a new index.
    val rounds by store.rounds.collectAsState()
    // The header shows this stored index directly, while the chart and rows use the values
    // recomputed below from the round list.
    val handicapIndex by store.handicapIndex.collectAsState()
    // Local UI state only; it controls whether the info dialog is in the composition and is not
    // saved anywhere else.
    var showInfo by remember { mutableStateOf(false) }

    // Built chronologically. Each point is derived from the rolling differential set
    // up to that round. Delta = change from the previous round's handicap.
    val trendPoints = remember(rounds) {
        // Only completed 18-hole rounds count, as for the index, sorted oldest first so the running
        // list below grows in play order.
        val completed = rounds
            .filter { it.isCompleted && it.holesPlayed == 18 }
            .sortedBy { it.date }

        // Points are appended in the same oldest-first order as completed, so result.last() is
        // always the previous round's point while the loop runs.
        val result = mutableListOf<HandicapTrendPoint>()
        // Holds every differential so far, oldest first; each point counts the 20 most recent, as
        // the index does.
        val runningDiffs = mutableListOf<Double>()

        for (round in completed) {
            // The list is never trimmed, so earlier differentials stay available and each step
            // takes its own 20-long window from the end.
            runningDiffs.add(round.handicapDifferential)
            // For example, at the 25th counted round takeLast(20) passes the differentials of
            // rounds 6 to 25. With 20 or fewer, it passes the whole list.
            val hcap = HandicapIndex.calculate(runningDiffs.takeLast(20))
            // Only the first point has a null delta. For example, a previous handicapAfter of 14.2
            // and a new value of 13.8 give a delta of -0.4.
            val delta = if (result.isEmpty()) null else hcap - result.last().handicapAfter

            result.add(
                HandicapTrendPoint(
                    roundId = round.id,
                    date = round.date,
                    courseName = round.courseName,
                    differential = round.handicapDifferential,
                    handicapAfter = hcap,
                    delta = delta
                )
            )
        }
        // The list is cached by remember(rounds) and rebuilt only when the rounds value changes,
        // not on every recomposition such as opening the dialog.
        result
    }

    // Dismissing the dialog sets the flag back to false, which removes it from the composition on
    // the next recomposition.
    if (showInfo) HandicapInfoDialog(onDismiss = { showInfo = false })

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Handicap Trend", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = GText)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // No content description is passed, so accessibility services get no label
                        // for the back icon.
                        Icon(Icons.Default.ArrowBack, null, tint = GText)
                    }
                },
                actions = {
                    IconButton(onClick = { showInfo = true }) {
                        // This string is the content description read out for the info button.
                        Icon(Icons.Default.Info, "How it works", tint = GText)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = GDark)
            )
        },
        containerColor = GDark
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(16.dp))

            // ── Current handicap header card ──────────────────────────────
            GCard(modifier = Modifier.padding(horizontal = 16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    Column {
                        Text(
                            "Handicap Index",
                            color = GSubtext,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "%.1f".format(handicapIndex),
                            color = GGreen,
                            fontSize = 42.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The weighted spacer takes all the free width, which pushes the last-round
                    // change to the right edge of the card.
                    Spacer(Modifier.weight(1f))
                    // Last-change indicator next to the number
                    val latestDelta = trendPoints.lastOrNull()?.delta
                    if (latestDelta != null) {
                        Column(horizontalAlignment = Alignment.End) {
                            Text("Last round", color = GSubtext, fontSize = 11.sp)
                            // Zero and positive values get an explicit plus sign. The colour
                            // switches to ScoreBogey only above 0.005, so a rise of 0.004 shows as
                            // "+0.00" in green.
                            Text(
                                text = if (latestDelta >= 0) "+%.2f".format(latestDelta) else "%.2f".format(latestDelta),
                                color = when { latestDelta > 0.005 -> ScoreBogey; else -> GGreen },
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Mini line chart
                if (trendPoints.size >= 2) {
                    Spacer(Modifier.height(12.dp))
                    // The chart needs at least two points because its x positions divide by count
                    // minus one and its scale needs a minimum and maximum.
                    HCPLineChart(
                        points = trendPoints,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(130.dp)
                    )
                } else {
                    Spacer(Modifier.height(12.dp))
                    // This shows when fewer than two completed 18-hole rounds exist, because only
                    // those become trend points.
                    Text(
                        "Complete at least 2 rounds to see your trend.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        color = GSubtext,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // ── Per-round impact breakdown ────────────────────────────────
            if (trendPoints.isNotEmpty()) {
                // The breakdown appears once there is a single point, even though the chart needs
                // two.
                Spacer(Modifier.height(20.dp))
                SectionHeader("Round Impact")
                Spacer(Modifier.height(8.dp))

                // Reversed so most-recent round is at top of breakdown.
                trendPoints.reversed().forEach { point ->
                    HCPTrendRow(point)
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(100.dp))
        }
    }
}

/** Compact line chart drawn with Canvas. X = round index, Y = handicap index. */
@Composable
private fun HCPLineChart(
    points: List<HandicapTrendPoint>,
    modifier: Modifier = Modifier
) {
    // The function expects a non-empty list; min() and max() below throw on an empty one, and the
    // caller passes at least two points.
    val values = points.map { it.handicapAfter }
    val rawMin = values.min()
    val rawMax = values.max()

    // Pick a gridline step from the data span, then snap the scale bounds to multiples of it.
    val range = rawMax - rawMin
    // Wider spreads get coarser steps so the number of gridlines stays small. For example, values
    // from 12.3 to 14.8 give a range of 2.5 and a step of 1.0.
    val step = when {
        range <= 1.0 -> 0.5
        range <= 3.0 -> 1.0
        range <= 6.0 -> 2.0
        range <= 12.0 -> 3.0
        else -> 5.0
    }
    // Rounding outward to step multiples makes the scale enclose every value. Continuing the
    // example, floor(12.3) gives 12.0 and ceil(14.8) gives 15.0.
    val scaleStart = floor(rawMin / step) * step
    val scaleEnd = ceil(rawMax / step) * step

    val gridLines = mutableListOf<Double>()
    var gv = scaleStart
    // The 0.001 allowance keeps the end bound from being skipped when repeated additions land just
    // above it. The example yields gridlines 12, 13, 14 and 15.
    while (gv <= scaleEnd + 0.001) {
        // Truncate to one decimal place
        gridLines.add((gv * 10.0).toLong().toDouble() / 10.0)
        gv += step
    }
    if (gridLines.isEmpty()) { gridLines.add(0.0); gridLines.add(1.0) }

    // The chart is scaled to the first and last gridlines, not to the raw data, so lines and
    // points share one coordinate system.
    val chartMin = gridLines.first()
    val chartMax = gridLines.last()
    // A single gridline happens when all values sit on one step multiple, such as every point at
    // 10.0. The range then becomes 1.0 to avoid dividing by zero, and every point maps to the top.
    val chartRange = if (chartMax == chartMin) 1.0 else chartMax - chartMin

    // Whole numbers drop the decimal, so 12.0 prints as "12" while 12.5 prints as "12.5".
    fun labelText(v: Double): String = if (v % 1.0 == 0.0) "%.0f".format(v) else "%.1f".format(v)
    // Points are spread evenly by index, not by date, so the first is at x = 0 and the last at the
    // full width.
    fun xPos(w: Float, count: Int, i: Int) = w * i / (count - 1)
    // The y axis is inverted so higher handicaps sit nearer the top. For example, with h = 100,
    // chartMax = 15 and chartRange = 3, a value of 13.5 lands at y = 50.
    fun yPos(h: Float, v: Double): Float =
        (h * ((chartMax - v) / chartRange)).toFloat().coerceIn(0f, h)

    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Y-axis labels column
        Column(modifier = Modifier.width(32.dp).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
            // Labels run from chartMax down. SpaceBetween spreads them evenly, matching the equal
            // spacing of the gridlines drawn in the canvas.
            gridLines.reversed().forEach { label ->
                Text(labelText(label),
                    modifier = Modifier.fillMaxWidth(),
                    color = GSubtext,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End)
            }
        }
        Spacer(Modifier.width(6.dp))

        // The canvas takes the width left after the 32 dp label column and the 6 dp gap, and its
        // height comes from the modifier the caller passes.
        Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
            val w = size.width
            val h = size.height
            // Every point is converted to pixel coordinates once, so the fill, line and dots all
            // use identical positions.
            val pts = points.mapIndexed { i, p -> Offset(xPos(w, points.size, i), yPos(h, p.handicapAfter)) }

            // Draw horizontal grid lines
            gridLines.forEach { gv -> val gy = yPos(h, gv); drawLine(GBorder.copy(0.4f), Offset(0f, gy), Offset(w, gy), strokeWidth = 0.5.dp.toPx()) }

            // Area fill under line
            val fillPath = Path().apply {
                // The fill starts on the bottom edge under the first point, follows the data, then
                // drops back to the bottom under the last point before closing, which shades only
                // the area beneath the line.
                moveTo(pts.first().x, h)
                pts.forEach { lineTo(it.x, it.y) }
                lineTo(pts.last().x, h); close()
            }
            // The gradient fades from translucent green to transparent going downward.
            drawPath(fillPath, brush = Brush.verticalGradient(listOf(GGreen.copy(0.22f), Color.Transparent)))

            // Line
            val linePath = Path().apply {
                // A separate open path is used for the stroke, so the vertical edges of the fill
                // shape are not outlined.
                moveTo(pts.first().x, pts.first().y)
                pts.drop(1).forEach { lineTo(it.x, it.y) }
            }
            // Round caps and joins keep sharp turns between rounds from drawing spiky corners at
            // this stroke width.
            drawPath(linePath, color = GGreen, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

            // Dot per round
            pts.forEach { pt -> drawCircle(GGreen, radius = 3.5.dp.toPx(), center = pt) }
        }
    }
}

@Composable
private fun HCPTrendRow(point: HandicapTrendPoint) {
    // A null delta marks the first counted round. Only rises above 0.005 use ScoreBogey, so tiny
    // rises that print as zero stay green.
    val deltaColor = when {
        point.delta == null -> GSubtext
        point.delta > 0.005 -> ScoreBogey   // increased = worse playing
        else -> GGreen
    }
    // Changes smaller than 0.005 in either direction print as "±0.00", so -0.003 is not shown as
    // "-0.00". The header instead shows a zero delta as "+0.00".
    val deltaStr = when {
        point.delta == null -> "–"
        abs(point.delta) < 0.005 -> "±0.00"
        point.delta > 0 -> "+%.2f".format(point.delta)
        else -> "%.2f".format(point.delta)
    }
    // The plus sign is added by hand for zero and positive values; negatives already carry a minus
    // from the format. For example, 7.4 gives "Diff: +7.4" and -1.2 gives "Diff: -1.2".
    val diffStr = when {
        point.differential >= 0 -> "Diff: +%.1f".format(point.differential)
        else -> "Diff: %.1f".format(point.differential)
    }

    GCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Date column
            Column(
                modifier = Modifier.width(38.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    point.date.formatDate("MMM"),
                    color = GSubtext, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    point.date.formatDate("d"),
                    color = GText, fontSize = 22.sp, fontWeight = FontWeight.Bold
                )
            }

            HorizontalDivider(modifier = Modifier.width(1.dp).height(40.dp), color = GBorder)

            // Course + differential
            Column(modifier = Modifier.weight(1f)) {
                // maxLines = 1 keeps a long course name from making this card taller than its
                // neighbours.
                Text(
                    point.courseName,
                    color = GText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Text(diffStr, color = GSubtext, fontSize = 12.sp)
            }

            // Handicap after + delta
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    "%.1f".format(point.handicapAfter),
                    color = GGreen, fontSize = 24.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    deltaStr,
                    color = deltaColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
private fun HandicapInfoDialog(onDismiss: () -> Unit) {
    // Reference table rows (rounds → best N used)
    val tableRows = listOf(
        "1"          to "Best 1  (−2.0 bonus)",
        "2–5"        to "Best 1",
        "6"          to "Best 2",
        "7–8"        to "Best 2",
        "9–10"       to "Best 3",
        "11–12"      to "Best 4",
        "13–14"      to "Best 5",
        "15–16"      to "Best 6",
        "17"         to "Best 7",
        "18"         to "Best 8",
        "19"         to "Best 9",
        "20"         to "Best 10"
    )

    // Both tapping outside the dialog and the button call the same onDismiss, so the caller's flag
    // is cleared either way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Got it", color = GGreen) }
        },
        title = {
            Text("How Handicap Works", color = GText, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {

                // ── What is a differential ────────────────────────────────
                Text("What is a Differential?", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GText)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Each round produces a handicap differential — how your score compared to the course difficulty:",
                    color = GSubtext, fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = GBorder.copy(alpha = 0.3f)) {
                    Text(
                        "Differential = (113 ÷ Slope) × (Score − Course Rating)",
                        modifier = Modifier.padding(10.dp),
                        color = GText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Spacer(Modifier.height(16.dp))

                // ── How the index is calculated ───────────────────────────
                Text("How Your Index is Calculated", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GText)
                Spacer(Modifier.height(6.dp))
                Text(
                    "The USGA World Handicap System averages the best N differentials from your recent rounds, then multiplies by 0.96:",
                    color = GSubtext, fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = GBorder.copy(alpha = 0.3f)) {
                    Text(
                        "Index = ( sum of best N differentials ÷ N ) × 0.96",
                        modifier = Modifier.padding(10.dp),
                        color = GText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Spacer(Modifier.height(16.dp))

                // ── Table: rounds → best N ────────────────────────────────
                Text("Rounds → Best N Used", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GText)
                Spacer(Modifier.height(8.dp))

                // Rows inside this Surface alternate between GCardColor and a 60 percent alpha
                // copy, keyed on whether the index is even.
                Surface(shape = RoundedCornerShape(10.dp), color = GCardColor) {
                    Column {
                        // Header row
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(GBorder.copy(alpha = 0.4f))
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Rounds Played", modifier = Modifier.weight(1f),
                                color = GSubtext, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Text("Best N Used", modifier = Modifier.weight(1f),
                                color = GSubtext, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.End)
                        }

                        // The destructuring takes each pair's first value as the rounds label and
                        // its second as the text shown beside it.
                        tableRows.forEachIndexed { idx, (range, label) ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(if (idx % 2 == 0) GCardColor else GCardColor.copy(alpha = 0.6f))
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(range, modifier = Modifier.weight(1f),
                                    color = GText, fontSize = 13.sp)
                                // idx == 0 picks out the first table entry, so its colour stays
                                // tied to list position if entries are reordered.
                                Text(label, modifier = Modifier.weight(1f),
                                    color = if (idx == 0) GGold else GGreen,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.End)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // ── Early-round note ──────────────────────────────────────
                Text("Why Your Index May Look Low Early", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GText)
                Spacer(Modifier.height(6.dp))
                Text(
                    "With fewer than 6 rounds, only your single best differential counts. " +
                    "One great round heavily anchors your index. This normalises as you log more rounds — at 20 rounds the best 10 are used.",
                    color = GSubtext, fontSize = 13.sp
                )
            }
        },
        containerColor = GDark
    )
}
