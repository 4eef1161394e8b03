/*
 * Drives the Play tab: searching courses, opening one, choosing tee, format and players, and
 * starting a round, plus the way into the custom-course list and editor. PlayTab shows the
 * scorecard whenever the store has an active round. Otherwise it switches on a remembered
 * PlayScreen value that child screens change only through callbacks. A searched course is fetched
 * by the store and read back from its selected-course, loading and error flows, while a custom
 * course is turned into a CourseDetail and passed to the same CourseScreen. CourseSetup gathers
 * the choices in local state and hands them to store.startRound. The chip, button, top bar and
 * field colours are shared with the custom-course views.
 */
package com.welviren.golfsimple.features.play

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.CourseDetail
import com.welviren.golfsimple.CustomCourse
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.FriendStatus
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.TeeSet
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.SectionHeader
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GCard as GCardColor
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

/** Where the Play tab is while no round is active. */
private sealed class PlayScreen {
    /**
     * The starting screen, and where starting a round from either course screen leads.
     */
    object Search : PlayScreen()
    /**
     * Carries no course; the course shown is read from the store's selected course.
     */
    object Course : PlayScreen()
    object CustomList : PlayScreen()
    /**
     * A null course means the editor creates a new one.
     */
    data class CustomEdit(val course: CustomCourse?) : PlayScreen()
    data class CustomPlay(val course: CustomCourse) : PlayScreen()
}

// ── Play Tab ──────────────────────────────────────────────────────────────────

@Composable
fun PlayTab(store: AppDataStore) {
    val activeRound by store.activeRound.collectAsState()
    // Kept above the scorecard branch, so a finished or abandoned round returns to the search.
    var screen by remember { mutableStateOf<PlayScreen>(PlayScreen.Search) }

    Box(Modifier.fillMaxSize().background(GDark).statusBarsPadding()) {
        val round = activeRound
        // Copying into a local val lets the null check smart-cast, which the delegated activeRound
        // doesn't allow. return@Box ends the lambda, so the when below isn't composed while a
        // round is active.
        if (round != null) {
            ScorecardScreen(store, round)
            return@Box
        }
        // Each branch's callbacks only set screen. Custom play and the editor close back to
        // CustomList, while the searched course and the custom list close to Search.
        when (val s = screen) {
            // onOpen calls fetchCourseDetail first. The Course screen then shows whatever
            // selectedCourse, isLoadingCourse and courseError hold.
            PlayScreen.Search -> CourseSearchScreen(
                store,
                onOpen = { id -> store.fetchCourseDetail(id); screen = PlayScreen.Course },
                onCustomCourses = { screen = PlayScreen.CustomList }
            )
            PlayScreen.Course -> {
                // These three flows are collected only while this branch is shown.
                val course by store.selectedCourse.collectAsState()
                val isLoading by store.isLoadingCourse.collectAsState()
                val error by store.courseError.collectAsState()
                // While loading, course is passed as null, so an earlier course isn't shown in
                // place of the one being fetched, and CourseScreen shows the spinner.
                CourseScreen(
                    store,
                    course = if (isLoading) null else course,
                    isLoading = isLoading,
                    error = error,
                    customCourse = null,
                    onClose = { screen = PlayScreen.Search },
                    onStarted = { screen = PlayScreen.Search }
                )
            }
            is PlayScreen.CustomPlay -> CourseScreen(
                store,
                course = s.course.toCourseDetail(),
                isLoading = false,
                error = null,
                customCourse = s.course,
                onClose = { screen = PlayScreen.CustomList },
                onStarted = { screen = PlayScreen.Search }
            )
            PlayScreen.CustomList -> CustomCoursesScreen(
                store,
                onClose = { screen = PlayScreen.Search },
                onEdit = { screen = PlayScreen.CustomEdit(it) },
                onPlay = { screen = PlayScreen.CustomPlay(it) }
            )
            is PlayScreen.CustomEdit -> CustomCourseEditor(
                store,
                existing = s.course,
                onClose = { screen = PlayScreen.CustomList }
            )
        }
    }
}

// ── Shared pieces ─────────────────────────────────────────────────────────────

@Composable
internal fun playFieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = GCardColor,
    unfocusedContainerColor = GCardColor,
    focusedTextColor = GText,
    unfocusedTextColor = GText,
    cursorColor = GGreen,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent
)

/**
 * A row with a close button, a title that takes the remaining width and an optional trailing
 * action. close supplies the button's icon and onClose its tap.
 */
@Composable
internal fun PlayTopBar(title: String, close: @Composable () -> Unit, onClose: () -> Unit, action: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onClose) { close() }
        Text(
            title,
            color = GText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        action()
    }
}

/** A pill that reads as selected when filled green. */
@Composable
internal fun PlayChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. Clipping comes first so the background and ripple are rounded,
    // and clickable sits before padding so the padded area is tappable too. RoundedCornerShape(50)
    // means 50 percent corners, which gives a pill.
    Text(
        text,
        color = if (selected) Color.White else GSubtext,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) GGreen else GCardColor)
            .border(BorderStroke(1.dp, if (selected) GGreen else GBorder), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}

/**
 * A full-width green button 52 dp high, with content as its label slot.
 */
@Composable
internal fun PlayButton(onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = GGreen)
    ) { content() }
}

// ── Course search ─────────────────────────────────────────────────────────────

@Composable
private fun CourseSearchScreen(store: AppDataStore, onOpen: (String) -> Unit, onCustomCourses: () -> Unit) {
    // All four flows belong to the store; this screen owns only the query text.
    val results by store.searchResults.collectAsState()
    val isSearching by store.isSearching.collectAsState()
    val searchError by store.searchError.collectAsState()
    val isLoadingCourses by store.isLoadingCourses.collectAsState()
    var query by remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("Play", color = GText, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
        item {
            // Each keystroke stores the text and passes it to store.search. The clear button
            // passes an empty string.
            TextField(
                value = query,
                onValueChange = { query = it; store.search(it) },
                placeholder = { Text("Search by course name or city", color = GSubtext.copy(alpha = 0.5f), fontSize = 15.sp) },
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton(onClick = { query = ""; store.search("") }) { clearIcon() }
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = playFieldColors(),
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            Surface(onClick = onCustomCourses, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = GCardColor) {
                customCoursesRow()
            }
        }
        when {
            // Only the first matching case shows: loading or searching beats an error, and an
            // error beats "No courses found". The loading label wins when both flags are true.
            isLoadingCourses || isSearching -> item {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = GGreen, strokeWidth = 2.dp)
                    Text(
                        if (isLoadingCourses) "Loading courses…" else "Searching…",
                        color = GSubtext,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 10.dp)
                    )
                }
            }
            // The elvis is needed because searchError is a delegated property, which Kotlin won't
            // smart-cast after the null check.
            searchError != null -> item { Text(searchError ?: "", color = ScoreBogey, fontSize = 13.sp) }
            query.isNotBlank() && results.isEmpty() -> item {
                Text("No courses found", color = GSubtext, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
            }
        }
        // Results are listed only for a non-blank query, so results left in the store from an
        // earlier search stay hidden after the field is cleared.
        if (query.isNotBlank()) {
            items(results, key = { it.id }) { result ->
                GCard(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable { onOpen(result.id) }) {
                    Text(result.fullName, color = GText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // A result without a location shows an empty line.
                    Text(result.location?.displayString ?: "", color = GSubtext, fontSize = 12.sp)
                }
            }
        }
        item { itemSpacer80() }
    }
}

// ── Course: tees, format, players, start ──────────────────────────────────────

@Composable
private fun CourseScreen(
    store: AppDataStore,
    course: CourseDetail?,
    isLoading: Boolean,
    error: String?,
    customCourse: CustomCourse?,
    onClose: () -> Unit,
    onStarted: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        // The title stays empty until a course arrives.
        PlayTopBar(course?.displayName ?: "", { closeIconGSubtext() }, onClose)
        if (course == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // With no course, the spinner shows while loading; otherwise the error shows, or a
                // fallback message when the error is null.
                if (isLoading) CircularProgressIndicator(color = GGreen)
                else Text(error ?: "Course details unavailable", color = ScoreBogey, fontSize = 14.sp)
            }
        } else {
            CourseSetup(store, course, customCourse, onStarted)
        }
    }
}

@Composable
private fun CourseSetup(store: AppDataStore, course: CourseDetail, customCourse: CustomCourse?, onStarted: () -> Unit) {
    val friends by store.friends.collectAsState()
    // Tees without holes can't seed a round; a course with none starts on the default holes.
    val tees = remember(course, customCourse) {
        // A custom course supplies a single tee from createTeeSet, with no hole filter applied.
        // Other courses keep only tees that have holes.
        customCourse?.let { listOf(it.createTeeSet()) }
            ?: course.tees?.all.orEmpty().filter { !it.holes.isNullOrEmpty() }
    }
    // A custom course offers only its own format; any other course offers every RoundFormat entry.
    val formats = customCourse?.let { listOf(it.courseFormat) } ?: RoundFormat.entries
    // These are keyed on course, so opening another course resets the tee, format and both player
    // lists. newPlayer and showFriends have no key and carry over.
    var selectedTee by remember(course) { mutableStateOf(tees.firstOrNull()) }
    var format by remember(course) { mutableStateOf(formats.first()) }
    val playerNames = remember(course) { mutableStateListOf<String>() }
    val friendPlayers = remember(course) { mutableStateListOf<Friend>() }
    var newPlayer by remember { mutableStateOf("") }
    var showFriends by remember { mutableStateOf(false) }
    // start copies the added names and turns each friend into a name-to-id pair before calling
    // startRound, then calls onStarted.
    val start = { tee: TeeSet ->
        store.startRound(course, tee, format, playerNames.toList(), friendPlayers.map { it.name to it.id })
        onStarted()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // The location line is left out when it is missing or empty.
            course.location?.displayString?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = GSubtext, fontSize = 13.sp)
            }
        }
        item { CourseMapContainer(courseID = course.id) }
        if (tees.isNotEmpty()) {
            item { SectionHeader("Tees", Modifier.padding(top = 4.dp)) }
            // Tee ids are the item keys and must be unique within the course.
            items(tees, key = { it.id }) { tee ->
                val selected = tee == selectedTee
                // Unselected cards get a transparent 1 dp border, so selecting a tee changes only
                // the colour, not the card's size.
                GCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .border(BorderStroke(1.dp, if (selected) GGreen else Color.Transparent), RoundedCornerShape(16.dp))
                        .clickable { selectedTee = tee }
                ) {
                    Text(tee.teeName, color = if (selected) GGreen else GText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // A missing rating or slope shows an en dash, and the rating has one decimal.
                    // For example: "Rating 72.0 · Slope – · 6500 yds · Par 72".
                    Text(
                        "Rating ${tee.courseRating?.let { "%.1f".format(it) } ?: "–"} · Slope ${tee.slopeRating ?: "–"} · " +
                            "${tee.totalYards} yds · Par ${tee.totalPar}",
                        color = GSubtext,
                        fontSize = 12.sp
                    )
                }
            }
        }
        item { SectionHeader("Format", Modifier.padding(top = 4.dp)) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                formats.forEach { f -> PlayChip(f.label, f == format) { format = f } }
            }
        }
        item { SectionHeader("Other Players", Modifier.padding(top = 4.dp)) }
        // Rows are addressed by index without keys. Removing one shifts the later entries down by
        // one.
        items(playerNames.size) { i ->
            PlayerRow(playerNames[i]) { playerNames.removeAt(i) }
        }
        // Typed names and friends are kept in separate lists and shown one after the other; only
        // friends carry an id into startRound.
        items(friendPlayers.size) { i ->
            PlayerRow(friendPlayers[i].name) { friendPlayers.removeAt(i) }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    value = newPlayer,
                    onValueChange = { newPlayer = it },
                    placeholder = { Text("Player name", color = GSubtext.copy(alpha = 0.5f), fontSize = 15.sp) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = playFieldColors(),
                    modifier = Modifier.weight(1f)
                )
                // Add is tappable only for non-blank text. The name is stored trimmed, and the
                // same name can be added more than once.
                Text(
                    "Add",
                    color = if (newPlayer.isBlank()) GSubtext else GGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable(enabled = newPlayer.isNotBlank()) { playerNames.add(newPlayer.trim()); newPlayer = "" }
                        .padding(12.dp)
                )
            }
        }
        // Only accepted friends not yet added are offered, matched by id, so each friend can be
        // added once.
        val available = friends.filter { f -> f.status == FriendStatus.ACCEPTED && friendPlayers.none { it.id == f.id } }
        if (available.isNotEmpty()) {
            // The toggle row shows only while some friend is offered. Picking a friend also closes
            // the list.
            item { Box(Modifier.clickable { showFriends = !showFriends }.padding(vertical = 6.dp)) { friendButtonRow() } }
            if (showFriends) {
                items(available, key = { it.id }) { friend ->
                    Text(
                        friend.name,
                        color = GText,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { friendPlayers.add(friend); showFriends = false }
                            .padding(horizontal = 8.dp, vertical = 10.dp)
                    )
                }
            }
        }
        item {
            val tee = selectedTee
            when {
                // With no tee that has holes, the course's first listed tee is used whether or not
                // it has holes, or a default TeeSet() when the course lists no tees.
                tee == null -> PlayButton({ start(course.tees?.all?.firstOrNull() ?: TeeSet()) }) { startWithDefaultsText() }
                // Custom and regular courses differ here only in the button label.
                customCourse != null -> PlayButton({ start(tee) }) { startCustomRoundButtonText() }
                else -> PlayButton({ start(tee) }) { startRoundButtonText() }
            }
        }
        item { itemSpacer40() }
    }
}

@Composable
private fun PlayerRow(name: String, onRemove: () -> Unit) {
    // A card holding one added player's name and a remove button that calls onRemove.
    GCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = GText, fontSize = 14.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = onRemove, modifier = Modifier.size(28.dp)) { removeIcon() }
        }
    }
}
