/*
 * Fixed composables for the Advanced Statistics screen and its locked paywall: a title, back-arrow
 * icons, a centred bar-chart icon, the Pro feature list and small subdued labels. None of them
 * takes parameters or holds state; each draws fixed strings and Material icons tinted with the
 * theme colours GText, GSubtext and GGreen. The feature list needs a ColumnScope receiver and the
 * two labels need a RowScope receiver, so callers must place them inside a Column or a Row.
 */
package com.welviren.golfsimple.features.statistics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.GolfCourse
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

/**
 * Static composable content used by the Advanced Statistics screens and their locked paywall.
 */

// ── Locked paywall ────────────────────────────────────────────────────────

@Composable
internal fun AdvancedStatisticsTitle() {
    Text("Advanced Statistics", color = GText)
}

@Composable
internal fun BackArrowIcon() {
    // The "Back" description lets screen readers announce this icon, unlike the decorative
    // bar-chart icon below.
    Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = GText)
}

@Composable
internal fun BarChartIcon() {
    // Centre alignment keeps the 36 dp icon in the middle if a caller gives this Box a larger
    // size.
    Box(contentAlignment = Alignment.Center) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            Icons.Filled.BarChart, contentDescription = null,
            modifier = Modifier.size(36.dp), tint = GGreen,
        )
    }
}

/**
 * The heading is followed by five feature rows, with 14 dp after the heading and 10 dp between
 * rows, so the gaps add up to 14 + 4 × 10 = 54 dp.
 */
@Composable
internal fun ColumnScope.PaywallFeatures() {
    Text("GolfSimple Pro", color = GText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(14.dp))
    PaywallFeatureRow(Icons.Filled.BarChart, "Par 3, 4 & 5 performance breakdown")
    Spacer(Modifier.height(10.dp))
    PaywallFeatureRow(Icons.Filled.PieChart, "Scoring consistency, birdie & bogey rates")
    Spacer(Modifier.height(10.dp))
    PaywallFeatureRow(Icons.Filled.GolfCourse, "Course-by-course performance analysis")
    Spacer(Modifier.height(10.dp))
    PaywallFeatureRow(Icons.Filled.Group, "Friend comparison & head-to-head stats")
    Spacer(Modifier.height(10.dp))
    PaywallFeatureRow(Icons.Filled.FilterList, "Filter all stats across any time period")
}

@Composable
internal fun AdvancedStatisticsHeader() {
    Text("Advanced Statistics", color = GText)
}

@Composable
internal fun BackArrowIconAlt() {
    Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = GText)
}

@Composable
private fun RowScope.OkText() {
    Text("OK", color = GSubtext, fontSize = 12.sp)
}

/**
 * At 14 sp this label is larger than the 12 sp OK text, though both use GSubtext.
 */
@Composable
internal fun RowScope.RestorePurchasesText() {
    Text("Restore Purchases", color = GSubtext, fontSize = 14.sp)
}
