/*
 * Lists, searches, deletes and submits the user's saved custom courses, and creates or edits one
 * in a separate editor. CustomCoursesScreen reads the saved list from the store, filters it
 * through the store's search, and reports edit and play choices upward through callbacks. Deletion
 * goes through a confirm dialog, and review submission runs in a coroutine whose failure message
 * is shown above the list. CustomCourseEditor holds the name, location, format and per-hole pars
 * in local state and writes them to the store in one save call before closing.
 */
package com.welviren.golfsimple.features.play

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.CustomCourse
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.SectionHeader
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey
import kotlinx.coroutines.launch

// ── Saved custom courses ──────────────────────────────────────────────────────

@Composable
internal fun CustomCoursesScreen(
    store: AppDataStore,
    onClose: () -> Unit,
    onEdit: (CustomCourse?) -> Unit,
    onPlay: (CustomCourse) -> Unit
) {
    // The collected list is a key of the search below, so a save or delete re-runs it.
    val customCourses by store.customCourses.collectAsState()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // A non-null value means the delete dialog is open for that course.
    var toDelete by remember { mutableStateOf<CustomCourse?>(null) }
    // Holds the message of the last failed submission. A failure whose message is null leaves it
    // null, so no error line appears.
    var submitError by remember { mutableStateOf<String?>(null) }
    // The search is recomputed only when the saved list or the query changes, not on every
    // recomposition.
    val shown = remember(customCourses, query) { store.searchCustomCourses(query) }

    Column(Modifier.fillMaxSize()) {
        PlayTopBar("Custom Courses", { customCoursesCloseIcon() }, onClose) {
            // onEdit(null) opens the editor for a new course.
            TextButton(onClick = { onEdit(null) }) {
                Text("New", color = GGreen, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // The clear button appears only when the field has text. Emptying the query
                // re-runs the search through the remember key.
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("Search saved courses", color = GSubtext.copy(alpha = 0.5f), fontSize = 15.sp) },
                    trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { clearIconInRow() } },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = playFieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            submitError?.let { item { Text(it, color = ScoreBogey, fontSize = 13.sp) } }
            // This text also shows when saved courses exist but none of them match the query.
            if (shown.isEmpty()) {
                item { Text("No custom courses yet", color = GSubtext, fontSize = 13.sp, modifier = Modifier.padding(8.dp)) }
            }
            // Course ids are the item keys and must be unique, or LazyColumn throws on a duplicate
            // key. Tapping the card opens the editor, while the delete button inside the card
            // takes its own taps.
            items(shown, key = { it.id }) { course ->
                GCard(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable { onEdit(course) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(course.name, color = GText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // Empty parts are dropped before joining, so a course without a
                            // location reads as format · Par, with no leading separator. The Par
                            // part is never empty.
                            Text(
                                listOf(course.location, course.displayFormat, "Par ${course.totalPar}")
                                    .filter { it.isNotEmpty() }.joinToString(" · "),
                                color = GSubtext,
                                fontSize = 12.sp
                            )
                        }
                        IconButton(onClick = { toDelete = course }) { deleteCircleBox() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PlayChip("Play", true) { onPlay(course) }
                        // Once a course is marked submittedForReview, a status line replaces the
                        // submit chip.
                        if (course.submittedForReview) {
                            Text("Submitted for review", color = GSubtext, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
                        } else {
                            PlayChip("Submit for review", false) {
                                // The old message is cleared before each attempt so it doesn't
                                // linger after a retry. runCatching turns an exception from
                                // submitCourseForReview into the message shown above the list.
                                submitError = null
                                // Runs in the screen's coroutine scope, so a submission still
                                // running is cancelled when the screen leaves composition.
                                scope.launch {
                                    runCatching { store.submitCourseForReview(course) }
                                        .onFailure { submitError = it.message }
                                }
                            }
                        }
                    }
                }
            }
            item { customCoursesItemSpacer() }
        }
    }

    // The dialog closes right after the delete call. The card goes away once customCourses emits
    // the new list and shown is recomputed.
    toDelete?.let { course ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete ${course.name}?") },
            text = { deleteWarningText() },
            confirmButton = {
                TextButton(onClick = { store.deleteCustomCourse(course.id); toDelete = null }) { deleteButtonText() }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { deleteCancelButtonText() } }
        )
    }
}

// ── Create / edit ─────────────────────────────────────────────────────────────

@Composable
internal fun CustomCourseEditor(store: AppDataStore, existing: CustomCourse?, onClose: () -> Unit) {
    // These remember calls have no keys, so the fields read existing only when the editor first
    // enters composition. A new course starts blank.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var location by remember { mutableStateOf(existing?.location ?: "") }
    var format by remember { mutableStateOf(existing?.courseFormat ?: RoundFormat.EIGHTEEN) }
    // A new course starts with 18 holes at par 4. An existing course's pars are copied into a
    // snapshot list, so a change to any hole recomposes its row and the total.
    val pars = remember { mutableStateListOf<Int>().apply { addAll(existing?.holePars ?: List(18) { 4 }) } }

    Column(Modifier.fillMaxSize()) {
        PlayTopBar(if (existing == null) "New Course" else "Edit Course", { courseEditorCloseIcon() }, onClose)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                TextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = { enterCourseNamePlaceholder() },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = playFieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                TextField(
                    value = location,
                    onValueChange = { location = it },
                    placeholder = { cityPlaceholder() },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = playFieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item { SectionHeader("Format", Modifier.padding(top = 4.dp)) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // There is one chip per RoundFormat entry, and the one equal to format reads
                    // as selected.
                    RoundFormat.entries.forEach { f ->
                        PlayChip(f.label, f == format) {
                            format = f
                            // Keep the pars already set and give new holes a par 4.
                            while (pars.size > f.holeCount) pars.removeAt(pars.lastIndex)
                            // Trimming removes pars from the end and padding appends 4s. For
                            // example, going from 18 pars to a format with holeCount 9 keeps the
                            // first nine values, and going back to 18 adds nine par 4s.
                            while (pars.size < f.holeCount) pars.add(4)
                        }
                    }
                }
            }
            // pars.sum() reads the snapshot list, so the total updates as soon as a par chip is
            // tapped.
            item { SectionHeader("Par  ·  Total ${pars.sum()}", Modifier.padding(top = 4.dp)) }
            // Only pars 3 to 5 have chips. A stored par outside that range shows with no chip
            // selected until one is tapped.
            items(pars.size) { i ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Numbering starts at format.holes.first, so row 0 reads "Hole 10" when the
                    // format's holes begin at 10.
                    Text("Hole ${format.holes.first + i}", color = GText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    (3..5).forEach { p -> PlayChip("$p", pars[i] == p) { pars[i] = p } }
                }
            }
            item {
                PlayButton({
                    // toList copies the pars, so the saved course doesn't hold the editor's live
                    // list.
                    val holePars = pars.toList()
                    // Editing goes through copy, which keeps every other field of the existing
                    // course, its id included; a new course takes the constructor's defaults. Name
                    // and location are trimmed, and since the button is enabled only for a
                    // non-blank name, the saved name is never empty.
                    store.saveCustomCourse(
                        existing?.copy(name = name.trim(), location = location.trim(), holePars = holePars, courseFormat = format)
                            ?: CustomCourse(name = name.trim(), location = location.trim(), holePars = holePars, courseFormat = format)
                    )
                    // onClose runs straight after saveCustomCourse returns.
                    onClose()
                }, enabled = name.isNotBlank()) {
                    Text("Save Course", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
