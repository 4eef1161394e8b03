/*
 * Renders one golf round as a card row, with course name, date and format on the left, score
 * against par and stroke count on the right, then a chevron. It is called from a ColumnScope but
 * lays out its own Row. The left Column takes weight 1f, so the score column and chevron keep
 * their natural width and the text gets whatever space is left.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.shared.formatDate
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

@Composable
internal fun ColumnScope.FriendRoundCardContent(round: GolfRound) {
	Row(
		modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically,
	) {
		Column(
			modifier = Modifier.weight(1f),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			// maxLines = 1 keeps a long course name on one line, so every card stays the same
			// height.
			Text(round.courseName, color = GText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
			Spacer(Modifier.height(3.dp))
			Row(
				horizontalArrangement = Arrangement.spacedBy(5.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				Text(round.date.formatDate(), color = GSubtext, fontSize = 12.sp)
				Text("·", color = GBorder, fontSize = 12.sp)
				Text(round.roundFormat.formatDisplayName, color = GSubtext, fontSize = 12.sp)
			}
		}

		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.End,
		) {
			Text(
				text = round.totalToPar.toParString(),
				color = when {
					// Thresholds are checked in order: -2 or 0 shows green, 3 or 5 shows GText,
					// and 6 or more falls through to ScoreBogey.
					round.totalToPar <= 0 -> GGreen
					round.totalToPar <= 5 -> GText
					else -> ScoreBogey
				},
				fontSize = 18.sp,
				fontWeight = FontWeight.Bold,
			)
			Text("${round.totalStrokes} strokes", color = GSubtext, fontSize = 11.sp)
		}

		Spacer(Modifier.width(8.dp))
		// A null contentDescription marks the chevron as decorative, so accessibility services
		// skip it.
		Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(16.dp), tint = GBorder)
	}
}
