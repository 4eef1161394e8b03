/*
 * Renders two labeled sections of a friend profile list item that compare the user's rounds with a
 * friend's. Each stacks a small bold, letter-spaced caption above its content in a Column with
 * 10dp gaps. The par-type section lays out one cell per par value in an equal-width row, while the
 * shared-courses section places its content inside a GCard and passes the compare callback
 * through.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.ui.theme.GSubtext

@Composable
internal fun LazyItemScope.parTypeSection(
    myLabel: String,
    friend: Friend,
    myFiltered: List<GolfRound>,
    friendFiltered: List<GolfRound>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("PAR TYPE PERFORMANCE", color = GSubtext, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Pars 3, 4 and 5 each get one cell, and weight(1f) on each splits the row width into
            // three equal parts. Top alignment keeps cells of different heights lined up at their
            // tops.
            listOf(3, 4, 5).forEach { par ->
                ParTypeCell(
                    par         = par,
                    myLabel     = myLabel,
                    friendName  = friend.name,
                    myFiltered  = myFiltered,
                    friendFiltered = friendFiltered,
                    modifier    = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun LazyItemScope.sharedCoursesSection(
    sharedCourses: List<SharedCourse>,
    onCompare: (String, SharedCourse) -> Unit,
    myLabel: String,
    friend: Friend,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("SHARED COURSES", color = GSubtext, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        GCard {
            // The current this is passed on as scope, so the content is built from within the
            // card's block.
            sharedCoursesContent(
                sharedCourses = sharedCourses,
                onCompare     = onCompare,
                myLabel       = myLabel,
                friend        = friend,
                scope         = this,
            )
        }
    }
}
