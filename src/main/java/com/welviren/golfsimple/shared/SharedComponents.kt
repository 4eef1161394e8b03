/*
 * Shared formatting helpers and Compose building blocks for the golf screens. Extensions on
 * epoch-millisecond Long values turn timestamps into display text and calendar fields, using the
 * device's default locale and time zone. Two colour mappers turn either a ScoreColor category or a
 * raw strokes-minus-par difference into a theme colour. The composables build on one another:
 * GCard supplies the rounded, padded surface, and ScoringBreakdownCard fills it with a row of
 * private bars. Nothing is held as state; each composable draws only from its parameters.
 */
package com.welviren.golfsimple.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.ScoreColor
import com.welviren.golfsimple.ScoringBreakdown
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.ScoreBirdie
import com.welviren.golfsimple.ui.theme.ScoreBogey
import com.welviren.golfsimple.ui.theme.ScoreDouble
import com.welviren.golfsimple.ui.theme.ScoreEagle
import com.welviren.golfsimple.ui.theme.ScorePar
import com.welviren.golfsimple.ui.theme.ScoreWorse

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A new SimpleDateFormat is built on every call. The default pattern gives an abbreviated month
 * name, an unpadded day and a four-digit year, in the default locale.
 */
fun Long.formatDate(pattern: String = "MMM d, yyyy"): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

/**
 * The year is read in the default time zone, so a timestamp near New Year can land in different
 * years on devices in different zones.
 */
fun Long.calendarYear(): Int  = Calendar.getInstance().apply { timeInMillis = this@calendarYear }.get(Calendar.YEAR)
/**
 * Calendar.MONTH counts from zero, so adding 1 gives January as 1 and December as 12.
 */
fun Long.calendarMonth(): Int = Calendar.getInstance().apply { timeInMillis = this@calendarMonth }.get(Calendar.MONTH) + 1
fun Long.monthName(): String  = SimpleDateFormat("MMM", Locale.getDefault()).format(Date(this))

/**
 * The when is exhaustive over the enum. UNPLAYED holes get the border colour as their fill rather
 * than a score colour.
 */
fun scoreColorFor(sc: ScoreColor): Color = when (sc) {
    ScoreColor.EAGLE   -> ScoreEagle
    ScoreColor.BIRDIE  -> ScoreBirdie
    ScoreColor.PAR     -> ScorePar
    ScoreColor.BOGEY   -> ScoreBogey
    ScoreColor.DOUBLE  -> ScoreDouble
    ScoreColor.WORSE   -> ScoreWorse
    ScoreColor.UNPLAYED -> GBorder
}

/** Maps raw diff (strokes − par) to the matching score colour. */
fun scoreFillForDiff(diff: Int): Color = when {
    // Every diff of -2 or lower shares one colour. For example, 2 strokes on a par 5 gives -3,
    // which maps to ScoreEagle.
    diff < -1 -> ScoreEagle      // eagle or better
    diff == -1 -> ScoreBirdie    // standard birdie
    diff == 0  -> ScorePar
    diff == 1  -> ScoreBogey
    // Any diff of 3 or more falls through to ScoreWorse. For example, 7 strokes on a par 4 gives
    // 3.
    diff == 2  -> ScoreDouble
    else       -> ScoreWorse
}

// ── Score Badge ───────────────────────────────────────────────────────────────

@Composable
fun ScoreBadge(score: HoleScore, size: Dp = 36.dp) {
    // A 50 percent corner radius on a square box makes the badge a circle.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(50))
            .background(scoreColorFor(score.scoreColor))
    ) {
        // Holes with no strokes recorded show a dash instead of a number.
        if (score.strokes != null) {
            // Text is white on PAR and BOGEY fills and black on every other fill. The font scales
            // with the badge: the default 36 dp gives 36 × 0.38 = 13.68 sp.
            Text(
                text = score.strokes.toString(),
                color = if (score.scoreColor == ScoreColor.PAR || score.scoreColor == ScoreColor.BOGEY)
                    Color.White else Color.Black,
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.Bold
            )
        } else {
            // The dash uses the same 0.38 scale so played and unplayed badges line up.
            Text("–", color = GSubtext, fontSize = (size.value * 0.38f).sp)
        }
    }
}

// ── Card ─────────────────────────────────────────────────────────────────────

@Composable
fun GCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = GCard
    ) {
        // The caller's modifier sizes the Surface, while this inner Column always fills that width
        // and pads 16 dp. Children passed in as content stack vertically.
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), content = content)
    }
}

// ── Stat Pill ─────────────────────────────────────────────────────────────────

@Composable
fun StatPill(
    label: String,
    value: String,
    accent: Color = GGreen,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = GCard
    ) {
        // The large value sits above the small label, both centred horizontally.
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(value, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(label, color = GSubtext, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}

// ── Scoring Breakdown Card ────────────────────────────────────────────────────

@Composable
fun ScoringBreakdownCard(
    breakdown: ScoringBreakdown,
    title: String = "Scoring Breakdown",
    modifier: Modifier = Modifier
) {
    val total = breakdown.aces + breakdown.albatrosses + breakdown.eagles + breakdown.birdies +
        breakdown.pars + breakdown.bogeys + breakdown.doubles + breakdown.worse

    GCard(modifier = modifier) {
        Text(title, color = GSubtext, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // Bars with a zero count compose nothing, so SpaceEvenly shares the width only among the
        // categories that actually occurred.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            BreakdownBar(breakdown.aces,       "Aces",    Color(0xFFFFD700))
            BreakdownBar(breakdown.albatrosses,"Albatrs", ScoreEagle.copy(alpha = 0.7f))
            BreakdownBar(breakdown.eagles,     "Eagles",  ScoreEagle)
            BreakdownBar(breakdown.birdies,    "Birdies", ScoreBirdie)
            BreakdownBar(breakdown.pars,       "Pars",    ScorePar)
            BreakdownBar(breakdown.bogeys,     "Bogeys",  ScoreBogey)
            BreakdownBar(breakdown.doubles,    "Doubles", ScoreDouble)
            BreakdownBar(breakdown.worse,      "+3",      ScoreWorse)
        }
    }
}

@Composable
private fun BreakdownBar(count: Int, label: String, color: Color) {
    // Counts of zero or below return before composing anything, which removes that category from
    // the row entirely.
    if (count <= 0) return
    // The fixed 36 dp column is wider than the 28 dp bar, leaving room for labels such as
    // "Birdies" at 9 sp.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(36.dp)) {
        Text(count.toString(), color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Bar height is count × 4 + 8 dp, capped at 58 dp. A count of 1 gives 12 dp and 10 gives
        // 48 dp. A count of 13 would give 60 dp but is capped, so every count from 13 up draws at
        // the same height.
        Box(
            modifier = Modifier
                .width(28.dp)
                .height((count * 4 + 8).dp.coerceAtMost(58.dp))
                .clip(RoundedCornerShape(3.dp))
                .background(color)
        )
        Spacer(Modifier.height(4.dp))
        Text(label, color = GSubtext, fontSize = 9.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

// ── Section Header ────────────────────────────────────────────────────────────

@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() is locale-invariant, so the title renders the same whatever the device
    // language.
    Text(
        text = title.uppercase(),
        color = GSubtext,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp,
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp)
    )
}

// ── Green Button ──────────────────────────────────────────────────────────────

@Composable
fun GGreenButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Only the container colour is overridden, so when enabled is false the button falls back to
    // the Material 3 default disabled colours.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = GGreen)
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
