/*
 * Small stateless Compose pieces for the play screens: fixed labels, icons, spacers and one row,
 * each styled with the shared theme colours. None takes parameters, so callers place them inside
 * their own buttons, dialogs and lists and get the same look everywhere.
 */
package com.welviren.golfsimple.features.play

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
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
import com.welviren.golfsimple.ui.theme.ScoreBogey

// ── Shared UI helpers ─────────────────────────────────────────────────────────

@Composable
internal fun customCoursesRow() {
    // Icon, text column and arrow are laid out left to right and centred vertically.
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons pass a null content description, so accessibility services read only the two
        // texts.
        Icon(Icons.Filled.AddCircle, null, Modifier.size(22.dp), GGreen)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, pushing the trailing arrow to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Custom Courses", color = GText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Create new or choose saved course", color = GSubtext, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(16.dp), GBorder)
    }
}

/**
 * Same icon, size and tint as clearIconInRow.
 */
@Composable
internal fun clearIcon() {
    Icon(Icons.Filled.Cancel, "Clear", Modifier.size(18.dp), GSubtext)
}

/**
 * Fixed 80 dp gap, the same height customCoursesItemSpacer uses.
 */
@Composable
internal fun itemSpacer80() {
    Spacer(Modifier.height(80.dp))
}

/**
 * Placeholders use GSubtext at half opacity so they read as hints, dimmer than entered text.
 */
@Composable
internal fun enterCourseNamePlaceholder() = Text("Enter course name", color = GSubtext.copy(alpha = 0.5f), fontSize = 15.sp)

@Composable
internal fun cityPlaceholder() = Text("City, State or Country", color = GSubtext.copy(alpha = 0.5f), fontSize = 15.sp)

@Composable
internal fun startRoundButtonText() = Text("Start Round", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

/**
 * Same output as clearIcon, written as an expression body.
 */
@Composable
internal fun clearIconInRow() = Icon(Icons.Filled.Cancel, "Clear", Modifier.size(18.dp), GSubtext)

@Composable
internal fun deleteWarningText() = Text("This custom course will be permanently deleted.")

@Composable
internal fun deleteButtonText() = Text("Delete", color = ScoreBogey)

@Composable
internal fun deleteCancelButtonText() = Text("Cancel")

/**
 * Neutral close icon in GSubtext, where closeIcon in CourseMapViews draws the same image in white.
 */
@Composable
internal fun closeIconGSubtext() = Icon(Icons.Filled.Close, "Close", tint = GSubtext)

@Composable
internal fun startWithDefaultsText() = Text("Start with defaults", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

@Composable
internal fun customCoursesCloseIcon() = Icon(Icons.Filled.Close, "Close", tint = GSubtext)

@Composable
internal fun courseEditorCloseIcon() = Icon(Icons.Filled.Close, "Close", tint = GSubtext)

@Composable
internal fun startCustomRoundButtonText() = Text("Start Round", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

@Composable
internal fun removeIcon() = Icon(Icons.Filled.Cancel, "Remove", Modifier.size(20.dp), GSubtext)

/**
 * Icon and label share GGreen, sit 4 dp apart and are centred vertically in a Row.
 */
@Composable
internal fun friendButtonRow() = Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Filled.PersonAdd, null, Modifier.size(14.dp), GGreen)
    Spacer(Modifier.width(4.dp))
    Text("Friend", color = GGreen, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

@Composable
internal fun finishSaveButtonText() = Text("Finish & Save", color = GGreen, fontWeight = FontWeight.SemiBold)

@Composable
internal fun finishCancelButtonText() = Text("Cancel")

@Composable
internal fun finishRoundTitle() = Text("Finish Round?")

@Composable
internal fun abandonButtonText() = Text("Abandon", color = ScoreBogey)

@Composable
internal fun abandonCancelButtonText() = Text("Cancel")

/**
 * Fixed 40 dp gap, half of itemSpacer80.
 */
@Composable
internal fun itemSpacer40() {
    Spacer(Modifier.height(40.dp))
}

@Composable
internal fun customCoursesItemSpacer() {
    Spacer(Modifier.height(80.dp))
}

@Composable
internal fun abandonRoundTitle() = Text("Abandon Round?")

@Composable
internal fun abandonWarningText() = Text("Your scores will not be saved.")

/**
 * Announced as "Abandon" rather than "Close", and tinted with ScoreBogey like the Delete and
 * Abandon button texts.
 */
@Composable
internal fun abandonCloseIcon() = Icon(Icons.Filled.Close, "Abandon", tint = ScoreBogey)

@Composable
internal fun finishButtonText() = Text("Finish", color = GGreen, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

/**
 * Fixed 100 dp gap, the tallest of the spacers here.
 */
@Composable
internal fun itemSpacer100() {
    Spacer(Modifier.height(100.dp))
}

@Composable
internal fun cancelCloseIcon() = Icon(Icons.Filled.Close, "Cancel", tint = GSubtext)

/**
 * Filled-button labels here are white, while labels drawn without a fill take GGreen or
 * ScoreBogey.
 */
@Composable
internal fun saveScoreButtonText() = Text("Save Score", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

/**
 * A 32 dp circle with ScoreBogey at 10% alpha behind a 16 dp delete icon in full ScoreBogey, so
 * the icon stands out against its own tint.
 */
@Composable
internal fun deleteCircleBox() = Box(
    modifier = Modifier
        .size(32.dp)
        .background(ScoreBogey.copy(alpha = 0.1f), CircleShape),
    contentAlignment = Alignment.Center
) { Icon(Icons.Filled.Delete, "Delete", Modifier.size(16.dp), ScoreBogey) }
