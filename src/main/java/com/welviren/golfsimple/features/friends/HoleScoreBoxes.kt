/*
 * Two composables draw one hole's score as a fixed 34 dp tall cell whose width comes from the
 * caller. In each, a Box centres an optional tinted Surface with a Text on top. CmpScoreBox
 * accepts a null HoleScore and shows the dash for it, while ScoScoreBox requires a score and uses
 * a slightly larger tint.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.shared.scoreColorFor
import com.welviren.golfsimple.ui.theme.GSubtext

/*
 * Hole score cells. Each draws a small boxed score, with a coloured surface
 * behind the stroke count when the hole has a score, or a dash when it does not.
 */
@Composable internal fun CmpScoreBox(score: HoleScore?, width: Dp) {
    Box(Modifier.width(width).height(34.dp), contentAlignment = Alignment.Center) {
        // The Surface is declared before the Text, so the Box draws the number over the tint. A
        // null score or null strokes skips the tint.
        if (score?.strokes != null) Surface(
            modifier = Modifier.size(30.dp, 24.dp),
            shape    = RoundedCornerShape(4.dp),
            color    = scoreColorFor(score.scoreColor)
        ) {}
        // Black text sits on the tint when strokes exist, and the dash uses the muted GSubtext
        // colour on the bare background.
        Text(score?.strokes?.toString() ?: "–",
            color      = if (score?.strokes != null) androidx.compose.ui.graphics.Color.Black else GSubtext,
            fontSize   = 14.sp, fontWeight = FontWeight.SemiBold,
            textAlign  = TextAlign.Center)
    }
}

@Composable internal fun ScoScoreBox(score: HoleScore, width: Dp) {
    Box(Modifier.width(width).height(34.dp), contentAlignment = Alignment.Center) {
        // This uses the same layering, but the 32 by 26 dp tint leaves 4 dp above and below inside
        // the 34 dp cell.
        if (score.strokes != null) Surface(
            modifier = Modifier.size(32.dp, 26.dp),
            shape    = RoundedCornerShape(4.dp),
            color    = scoreColorFor(score.scoreColor)
        ) {}
        Text(score.strokes?.toString() ?: "–",
            color      = if (score.strokes != null) androidx.compose.ui.graphics.Color.Black else GSubtext,
            fontSize   = 14.sp, fontWeight = FontWeight.SemiBold,
            textAlign  = TextAlign.Center)
    }
}
