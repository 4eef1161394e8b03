/*
 * Draws the in-round scorecard: a running totals strip, a tappable strip of every hole, the
 * current hole with its map, your own score card and a stepper for each other player. The current
 * hole is not held here; it is looked up in round.scores from round.currentHole. Every hole
 * change, score edit, finish and abandon is sent to AppDataStore, and the screen redraws from the
 * next round passed in. Tapping your card puts that HoleScore in local editing state, which opens
 * HoleScoreSheet. The sheet keeps its own draft fields and hands back a copied HoleScore only on
 * save, while finishing and abandoning each pass through a confirm dialog.
 */
package com.welviren.golfsimple.features.play

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.toParString
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.ScoreBadge
import com.welviren.golfsimple.shared.StatPill
import com.welviren.golfsimple.ui.theme.GCard as GCardColor
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText

// ── Scorecard ─────────────────────────────────────────────────────────────────

@Composable
internal fun ScorecardScreen(store: AppDataStore, round: GolfRound) {
    // Dialog and sheet flags live only in this composition; everything about the round itself is
    // read from the round parameter.
    var showFinish by remember { mutableStateOf(false) }
    var showAbandon by remember { mutableStateOf(false) }
    // The hole being edited in HoleScoreSheet; null means the sheet is closed.
    var editing by remember { mutableStateOf<HoleScore?>(null) }
    // indexOfFirst returns -1 when currentHole matches no entry, so the first hole is shown
    // instead. With an empty scores list, index is still 0 but score is null, which hides every
    // hole-specific item below.
    val index = round.scores.indexOfFirst { it.hole == round.currentHole }.coerceAtLeast(0)
    val score = round.scores.getOrNull(index)

    Column(Modifier.fillMaxSize()) {
        PlayTopBar(round.courseName, { abandonCloseIcon() }, { showAbandon = true }) {
            TextButton(onClick = { showFinish = true }) { finishButtonText() }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatPill("Strokes", round.totalStrokes.toString(), modifier = Modifier.weight(1f))
                    StatPill("To Par", round.totalToPar.toParString(), modifier = Modifier.weight(1f))
                    // Holes played against the round's hole count, e.g. "7/18".
                    StatPill("Holes", "${round.holesPlayed}/${round.scores.size}", modifier = Modifier.weight(1f))
                }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Compose requires unique lazy keys, so each hole number may appear only once
                    // in round.scores.
                    items(round.scores, key = { it.hole }) { s ->
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.clickable { store.updateCurrentHole(s.hole) }
                        ) {
                            Text(
                                "${s.hole}",
                                color = if (s.hole == round.currentHole) GGreen else GSubtext,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            ScoreBadge(s, size = 30.dp)
                        }
                    }
                }
            }
            if (score != null) {
                item {
                    GCard(modifier = Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Enabled only when index > 0, so index - 1 never falls below the
                            // start of the list.
                            IconButton(
                                onClick = { store.updateCurrentHole(round.scores[index - 1].hole) },
                                enabled = index > 0
                            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Previous hole", tint = GSubtext) }
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("Hole ${score.hole}", color = GText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                // Missing yardage or handicap shows as a dash, e.g. "Par 4 · – yds
                                // · HCP 7".
                                Text(
                                    "Par ${score.par} · ${score.yardage?.let { "$it yds" } ?: "– yds"} · HCP ${score.handicap ?: "–"}",
                                    color = GSubtext,
                                    fontSize = 13.sp
                                )
                            }
                            // Enabled only while index is below lastIndex, so index + 1 always
                            // stays in range.
                            IconButton(
                                onClick = { store.updateCurrentHole(round.scores[index + 1].hole) },
                                enabled = index < round.scores.lastIndex
                            ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "Next hole", tint = GSubtext) }
                        }
                    }
                }
                // The map is chosen by course ID and hole number, not by list position.
                item { HoleMapContainer(courseID = round.courseID, holeNumber = score.hole) }
                item {
                    // Tapping opens HoleScoreSheet seeded with this hole's current values.
                    GCard(modifier = Modifier.fillMaxWidth().clickable { editing = score }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("You", color = GText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    score.scoreName ?: "Tap to enter score",
                                    color = GSubtext,
                                    fontSize = 12.sp
                                )
                            }
                            ScoreBadge(score)
                        }
                    }
                }
                // Other players' scores are read and written by list position, the same index as
                // round.scores, not by hole number.
                items(round.otherPlayers, key = { it.id }) { player ->
                    val strokes = player.scores.getOrNull(index)
                    GCard(modifier = Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(player.name, color = GText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${player.totalStrokes()} (${player.totalToPar(round.scores).toParString()})",
                                    color = GSubtext,
                                    fontSize = 12.sp
                                )
                            }
                            // Minus starts from par when there is no score and never goes below 1.
                            // Plus starts from par - 1, so the first tap records par. For an
                            // unscored par 4, plus gives 4 and minus gives 3; from 1, minus stays
                            // at 1.
                            Stepper(player.name, strokes, onMinus = {
                                store.updateOtherPlayerScore(player.id, index, ((strokes ?: score.par) - 1).coerceAtLeast(1))
                            }, onPlus = {
                                store.updateOtherPlayerScore(player.id, index, (strokes ?: (score.par - 1)) + 1)
                            })
                        }
                    }
                }
            }
            item { itemSpacer100() }
        }
    }

    // The sheet exists only while editing is non-null. Saving sends the edited copy to the store
    // and closes the sheet; dismissing closes it without writing anything.
    editing?.let { HoleScoreSheet(it, onDismiss = { editing = null }, onSave = { store.updateHoleScore(it); editing = null }) }

    // The summary repeats the same holes, strokes and to-par figures as the stat pills.
    if (showFinish) {
        AlertDialog(
            onDismissRequest = { showFinish = false },
            title = { finishRoundTitle() },
            text = { Text("${round.holesPlayed} holes · ${round.totalStrokes} strokes (${round.totalToPar.toParString()})") },
            confirmButton = { TextButton(onClick = { showFinish = false; store.finishRound() }) { finishSaveButtonText() } },
            dismissButton = { TextButton(onClick = { showFinish = false }) { finishCancelButtonText() } }
        )
    }
    // Abandoning is confirmed the same way; cancelling or tapping outside only hides the dialog.
    if (showAbandon) {
        AlertDialog(
            onDismissRequest = { showAbandon = false },
            title = { abandonRoundTitle() },
            text = { abandonWarningText() },
            confirmButton = { TextButton(onClick = { showAbandon = false; store.abandonRound() }) { abandonButtonText() } },
            dismissButton = { TextButton(onClick = { showAbandon = false }) { abandonCancelButtonText() } }
        )
    }
}

/** Minus / value / plus; a null value shows as a dash. */
@Composable
private fun Stepper(label: String, value: Int?, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label goes into each icon's content description, e.g. "Less Putts" and "More Putts".
        IconButton(onClick = onMinus) { Icon(Icons.Filled.Remove, "Less $label", tint = GSubtext) }
        Text(value?.toString() ?: "–", color = GText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        IconButton(onClick = onPlus) { Icon(Icons.Filled.Add, "More $label", tint = GGreen) }
    }
}

@Composable
private fun StepperRow(label: String, value: Int, min: Int, onChange: (Int) -> Unit) {
    // Minus is clamped at min while plus has no upper bound; for example, Putts at 0 with min 0
    // stays at 0 on minus.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = GText, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Stepper(label, value, { onChange((value - 1).coerceAtLeast(min)) }, { onChange(value + 1) })
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target with Role.Switch. The Switch gets a null onCheckedChange,
    // so it only shows the state and each tap is handled once, by the row.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = GText, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = GGreen, uncheckedThumbColor = GSubtext))
    }
}

// ── Hole sheet ────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HoleScoreSheet(score: HoleScore, onDismiss: () -> Unit, onSave: (HoleScore) -> Unit) {
    // Draft values are read once, when the sheet enters composition. Because the caller drops the
    // sheet when editing is cleared, each opening starts from the score passed in. Unscored holes
    // start at par strokes, 2 putts and both toggles off.
    var strokes by remember { mutableIntStateOf(score.strokes ?: score.par) }
    var putts by remember { mutableIntStateOf(score.putts ?: 2) }
    var fairwayHit by remember { mutableStateOf(score.fairwayHit ?: false) }
    var girHit by remember { mutableStateOf(score.girHit ?: false) }
    var penalties by remember { mutableIntStateOf(score.penaltyStrokes) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = GCardColor
    ) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Hole ${score.hole} · Par ${score.par}",
                    color = GText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Closing discards the draft; only the save button calls onSave.
                IconButton(onClick = onDismiss) { cancelCloseIcon() }
            }
            // Strokes can't go below 1, while putts and penalties can go down to 0.
            StepperRow("Strokes", strokes, 1) { strokes = it }
            StepperRow("Putts", putts, 0) { putts = it }
            ToggleRow("Fairway hit", fairwayHit) { fairwayHit = it }
            ToggleRow("Green in regulation", girHit) { girHit = it }
            StepperRow("Penalties", penalties, 0) { penalties = it }
            Spacer(Modifier.height(8.dp))
            // Save writes all five fields, including untouched defaults. For example, saving an
            // unscored par-4 hole without changes records 4 strokes, 2 putts, no fairway and no
            // green in regulation.
            PlayButton({
                onSave(
                    score.copy(
                        strokes = strokes,
                        putts = putts,
                        fairwayHit = fairwayHit,
                        girHit = girHit,
                        penaltyStrokes = penalties
                    )
                )
            }) { saveScoreButtonText() }
        }
    }
}
