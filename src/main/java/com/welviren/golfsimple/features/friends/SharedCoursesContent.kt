/*
 * Renders shared courses as stacked blocks, each with a course header, one row per player showing
 * that player's best score, and a full-width compare button. A divider separates consecutive
 * blocks. The caller supplies the labels and the course list and receives button taps through
 * onCompare, so the composable keeps no state of its own.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

/**
 * Content of the shared-courses card on the friend profile: for each course both players'
 * best scores and a compare button, with dividers between the courses.
 */
@Composable
internal fun sharedCoursesContent(
    friend: Friend,
    myLabel: String,
    sharedCourses: List<SharedCourse>,
    onCompare: (String, SharedCourse) -> Unit,
    scope: ColumnScope
) {
    // A divider is drawn only before blocks after the first, so none appears at the top or bottom,
    // and an empty list draws nothing.
    sharedCourses.forEachIndexed { i, course ->
        if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = GBorder)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Header row
            Row(Modifier.fillMaxWidth()) {
                // Weight 1f gives the name all the width left beside the fixed label, and maxLines
                // = 1 keeps a long name from wrapping and growing the header.
                Text(course.name,
                    modifier = Modifier.weight(1f),
                    color    = GText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1)
                Text("Best score", color = GSubtext, fontSize = 11.sp)
            }
            // My score
            Row(Modifier.fillMaxWidth()) {
                Text(myLabel, modifier = Modifier.weight(1f),
                    color = GSubtext, fontSize = 13.sp)
                // A score turns green when it is lower than or equal to the other player's. On a
                // tie such as 3 and 3 both rows are green, while 2 against 5 greens only the 2.
                Text(
                    course.myBest.toParString(),
                    color      = if (course.myBest <= course.friendBest) GGreen else GText,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Friend score
            Row(Modifier.fillMaxWidth()) {
                // The friend row takes its label from the friend's name rather than from a
                // passed-in label as the row above does.
                Text(friend.name, modifier = Modifier.weight(1f),
                    color = GSubtext, fontSize = 13.sp)
                // Mirrors the comparison above with the operands swapped, so ties highlight both
                // rows.
                Text(
                    course.friendBest.toParString(),
                    color      = if (course.friendBest <= course.myBest) GGreen else GText,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // With the column's 4 dp spacing on each side, this 2 dp spacer leaves a 10 dp gap
            // above the button.
            Spacer(Modifier.height(2.dp))
            // The tap hands both the course name and the whole course object to onCompare.
            Button(
                onClick = { onCompare(course.name, course) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = GGreen.copy(alpha = 0.10f),
                    contentColor   = GGreen
                ),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text("Compare", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
