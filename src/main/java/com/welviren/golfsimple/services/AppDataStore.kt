/*
 * Holds the app's golf state (player, round history, the round in progress, custom courses,
 * friends, handicap and course-search results) as StateFlows that the UI observes, and stores most
 * of it as Gson JSON in one private SharedPreferences file. Most mutating actions follow one
 * pattern: replace a flow's value with a new list or copy, call save() to rewrite every stored
 * key, then, once setUserId has supplied an id, launch a call on firebaseSync whose errors
 * runCatching discards. Until setUserId runs, the remote calls are skipped. With a user set,
 * friend edits are only sent remotely, because the friends listener feeds _friends. Course search
 * and course-detail reads run on Dispatchers.IO through csvService, with loading and error flags
 * set around each call.
 */
package com.welviren.golfsimple.services

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welviren.golfsimple.CourseDetail
import com.welviren.golfsimple.CourseSearchResult
import com.welviren.golfsimple.CustomCourse
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.FriendStatus
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.HandicapIndex
import com.welviren.golfsimple.HoleData
import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.OtherPlayer
import com.welviren.golfsimple.Player
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.TeeSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As an AndroidViewModel, one instance survives configuration changes, and every coroutine
 * launched here in viewModelScope is cancelled when the ViewModel is cleared.
 */
class AppDataStore(application: Application) : AndroidViewModel(application) {

    /**
     * Every stored key (rounds, player, customCourses, friends, activeRound, activeRoundUserId)
     * lives in this one file; save() writes them and clearUserData() removes them.
     */
    private val prefs = application.getSharedPreferences("golf_simple_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Set by setUserId and cleared by clearUserData; while it is null, remote calls are skipped
     * and friend edits change only the local list.
     */
    private var currentUserId: String? = null
    val firebaseSync = FirebaseSyncManager()
    /**
     * Handle from listenToFriends in setUserId; clearUserData calls remove() on it so the callback
     * stops writing into _friends.
     */
    private var friendsListener: ListenerRegistration? = null

    // State
    private val _player = MutableStateFlow(Player())
    val player: StateFlow<Player> = _player.asStateFlow()

    private val _rounds = MutableStateFlow<List<GolfRound>>(emptyList())
    val rounds: StateFlow<List<GolfRound>> = _rounds.asStateFlow()

    private val _activeRound = MutableStateFlow<GolfRound?>(null)
    val activeRound: StateFlow<GolfRound?> = _activeRound.asStateFlow()

    private val _customCourses = MutableStateFlow<List<CustomCourse>>(emptyList())
    val customCourses: StateFlow<List<CustomCourse>> = _customCourses.asStateFlow()

    private val _friends = MutableStateFlow<List<Friend>>(emptyList())
    val friends: StateFlow<List<Friend>> = _friends.asStateFlow()

    // Course search state
    private val _searchResults = MutableStateFlow<List<CourseSearchResult>>(emptyList())
    val searchResults: StateFlow<List<CourseSearchResult>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _searchError = MutableStateFlow<String?>(null)
    val searchError: StateFlow<String?> = _searchError.asStateFlow()

    private val _selectedCourse = MutableStateFlow<CourseDetail?>(null)
    val selectedCourse: StateFlow<CourseDetail?> = _selectedCourse.asStateFlow()

    private val _isLoadingCourse = MutableStateFlow(false)
    val isLoadingCourse: StateFlow<Boolean> = _isLoadingCourse.asStateFlow()

    private val _courseError = MutableStateFlow<String?>(null)
    val courseError: StateFlow<String?> = _courseError.asStateFlow()
    
    // CSV course service
    internal val csvService = CSVCourseService(application)
    /**
     * Starts true so the UI shows loading until the collector launched in init copies csvService's
     * own loading state.
     */
    internal val _isLoadingCourses = MutableStateFlow(true)
    val isLoadingCourses: StateFlow<Boolean> = _isLoadingCourses.asStateFlow()

    // Computed
    private val _handicapIndex = MutableStateFlow(0.0)
    /**
     * Kept apart from player.handicapIndex; recalcHandicap and updatePlayerFromProfile write both,
     * and save() copies this value into the player before storing it.
     */
    val handicapIndex: StateFlow<Double> = _handicapIndex.asStateFlow()

    init {
        // Called from init while currentUserId is still null, so the recalcHandicap call inside
        // load() launches no remote upload here.
        load()
        // Observe CSV loading state
        viewModelScope.launch {
            // Collects for the ViewModel's whole lifetime and ends when viewModelScope is
            // cancelled.
            csvService.isLoading.collect { isLoading ->
                _isLoadingCourses.value = isLoading
            }
        }
    }

    /**
     * Each key is read only if present, so a missing key leaves that flow's default in place. Only
     * the active round's parse is wrapped in runCatching; a parse error under any other key
     * propagates out of load(), and through init out of the constructor.
     */
    fun load() {
        // Rounds
        prefs.getString("rounds", null)?.let { json ->
            val type = object : TypeToken<List<GolfRound>>() {}.type
            _rounds.value = gson.fromJson(json, type) ?: emptyList()
        }
        // Player
        prefs.getString("player", null)?.let { json ->
            val loadedPlayer = gson.fromJson(json, Player::class.java)
            _player.value = loadedPlayer
            // This stored value lasts only until recalcHandicap at the end of load(), which
            // recomputes the index from the loaded rounds.
            _handicapIndex.value = loadedPlayer.handicapIndex
        }
        // Custom courses
        prefs.getString("customCourses", null)?.let { json ->
            val type = object : TypeToken<List<CustomCourse>>() {}.type
            _customCourses.value = gson.fromJson(json, type) ?: emptyList()
        }
        // Friends
        prefs.getString("friends", null)?.let { json ->
            val type = object : TypeToken<List<Friend>>() {}.type
            _friends.value = gson.fromJson(json, type) ?: emptyList()
        }
        // Active round - restore if it is not completed
        prefs.getString("activeRound", null)?.let { json ->
            val restored = runCatching {
                gson.fromJson(json, GolfRound::class.java)
            }.getOrNull()
            // A round saved as active but already completed is not resumed; the activeRoundUserId
            // tag is not consulted here.
            if (restored != null && !restored.isCompleted) {
                _activeRound.value = restored
            }
        }
        recalcHandicap()
    }

    /**
     * Rewrites every key in one editor on each call, so even a single hole edit reserializes all
     * rounds and courses; apply() writes to disk in the background while memory already holds the
     * new values.
     */
    fun save() {
        // Sync handicap index into player before persisting
        val playerToSave = _player.value.copy(handicapIndex = _handicapIndex.value)
        _player.value = playerToSave
        
        val editor = prefs.edit()
            .putString("rounds", gson.toJson(_rounds.value))
            .putString("player", gson.toJson(playerToSave))
            .putString("customCourses", gson.toJson(_customCourses.value))
            .putString("friends", gson.toJson(_friends.value))

        val active = _activeRound.value
        if (active != null) {
            editor.putString("activeRound", gson.toJson(active))
            // Tag which user this round belongs to
            editor.putString("activeRoundUserId", currentUserId ?: "")
        } else {
            // Both keys are removed together, so peekSavedActiveRound never finds an owner tag
            // without a round.
            editor.remove("activeRound")
            editor.remove("activeRoundUserId")
        }
        editor.apply()
    }

    /**
     * Returns the persisted activeRound + its associated userId (null if no
     * round or no userId was tagged). The caller is responsible for deciding
     * whether to restore based on whether the returned userId matches the
     * currently-signed-in user.
     */
    fun peekSavedActiveRound(): Pair<GolfRound?, String?> {
        // No stored round gives (null, null); a stored round that fails to parse gives (null,
        // ownerId), because runCatching turns the parse error into null.
        val json = prefs.getString("activeRound", null) ?: return Pair(null, null)
        val ownerId = prefs.getString("activeRoundUserId", null)
        val round = runCatching { gson.fromJson(json, GolfRound::class.java) }.getOrNull()
        return Pair(round, ownerId)
    }

    /** Restore an in-memory activeRound. Only call after the caller has
     * verified ownership matches the current user. */
    fun restoreActiveRound(round: GolfRound) {
        // Changes memory only; nothing reaches prefs until the next save().
        _activeRound.value = round
    }

    // Player actions
    fun updatePlayerFromFirebase(name: String) {
        // Stored at once; unlike syncPlayerName, nothing is sent remotely.
        _player.value = _player.value.copy(name = name)
        save()
    }

    fun updatePlayerFromProfile(profile: UserProfile) {
        _player.value = _player.value.copy(
            name = profile.name,
            handicapIndex = profile.handicapIndex,
            friendCode = profile.friendCode,
            city = profile.city
        )
        // The handicap flow must change too, or the next save() would copy the old _handicapIndex
        // over the profile's value.
        _handicapIndex.value = profile.handicapIndex
        save()
    }

    fun updatePlayer(name: String, city: String) {
        // Local only; syncPlayerName sends the same two fields remotely.
        _player.value = _player.value.copy(name = name, city = city)
        save()
    }

    // Firebase sync
    fun setUserId(userId: String) {
        // Each remote path below returns or skips while currentUserId is null, so this must run
        // first for any sync to happen.
        currentUserId = userId

        // Set up real-time listener for friends
        friendsListener = firebaseSync.listenToFriends(userId) { friends ->
            _friends.value = friends
            save()
        }
        
        // Perform initial sync for existing data
        viewModelScope.launch {
            // Runs in the background, so setUserId returns before the merge finishes.
            performInitialSync()
        }
    }

    /**
     * Does nothing without a user; remote errors are discarded and local state is left as it is.
     */
    fun syncPlayerName(name: String, city: String) {
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    firebaseSync.updateUserName(name, city, userId)
                }
            }
        }
    }

    /**
     * Pull user's data from Firebase and merge into local state. Local
     * completed rounds not yet synced are uploaded first.
     */
    suspend fun refreshFromFirebase() {
        // One runCatching covers every step, so a failure stops the remaining steps and is
        // swallowed. Flows already updated keep their new values, but the closing save() is
        // skipped.
        val userId = currentUserId ?: return
        runCatching {
            // Step 0: push any local-only completed rounds to Firebase first
            val unsynced = _rounds.value.filter { it.isCompleted && !it.syncedToFirebase }
            if (unsynced.isNotEmpty()) {
                firebaseSync.syncAllRounds(unsynced, userId)
                // markRoundsSynced calls save() itself, so the synced flags are stored even if a
                // later step fails.
                markRoundsSynced(unsynced.map { it.id })
            }

            // Step 1: name
            val remoteName = firebaseSync.fetchUserName(userId)
            if (remoteName != null) {
                _player.value = _player.value.copy(name = remoteName)
            }

            // Step 2: custom courses
            val localCourses = _customCourses.value
            val remoteCourses = firebaseSync.fetchCustomCourses(userId)
            _customCourses.value = mergeCustomCourses(localCourses, remoteCourses)

            // Step 3: rounds (full pull, union by id)
            val localRounds = _rounds.value
            val remoteRounds = firebaseSync.fetchRounds(userId)
            // The union keeps the local copy whenever both sides share an id, so remote changes to
            // a round already on the device are not pulled in.
            _rounds.value = mergeRounds(localRounds, remoteRounds)

            recalcHandicap()
            save()
        }
    }

    /**
     * Clear all local round data. Also deletes the user's rounds in Firebase.
     */
    suspend fun clearAllRounds() {
        // Local data is cleared and saved before the remote delete, so the device ends up empty
        // even if deleteAllRounds fails; that error is swallowed.
        _rounds.value = emptyList()
        // Set directly rather than through recalcHandicap, so no handicap upload is launched here.
        _handicapIndex.value = 0.0
        save()

        val userId = currentUserId ?: return
        runCatching { firebaseSync.deleteAllRounds(userId) }
    }

    /**
     * Sends local courses and completed rounds to performFullSync and replaces both lists with its
     * merged result. If the call throws, neither list is touched and the error is swallowed.
     */
    suspend fun performInitialSync() {
        val userId = currentUserId ?: return
        runCatching {
            // Merge local and remote data
            val localCourses = _customCourses.value
            val completedRounds = _rounds.value.filter { it.isCompleted }

            val merged = firebaseSync.performFullSync(localCourses, completedRounds, userId)

            _customCourses.value = merged.mergedCourses
            // Every completed round in the merged result is flagged as synced, including rounds
            // that came from the server.
            _rounds.value = merged.mergedRounds.map { round ->
                if (round.isCompleted) round.copy(syncedToFirebase = true) else round
            }

            recalcHandicap()
            save()
        }
    }

    // Remove real-time listeners and clear local user data
    fun clearUserData() {
        // Clearing the id first means actions taken later in this session stay local.
        currentUserId = null
        friendsListener?.remove()
        friendsListener = null
        
        // Reset all in-memory state, including course search state
        _player.value = Player()
        _rounds.value = emptyList()
        _activeRound.value = null
        _customCourses.value = emptyList()
        _friends.value = emptyList()
        _handicapIndex.value = 0.0
        _searchResults.value = emptyList()
        _isSearching.value = false
        _searchError.value = null
        _selectedCourse.value = null
        _isLoadingCourse.value = false
        _courseError.value = null

        // Removes exactly the keys save() writes, so a later load() finds none of them and leaves
        // the defaults.
        prefs.edit()
            .remove("rounds")
            .remove("player")
            .remove("customCourses")
            .remove("friends")
            .remove("activeRound")
            .remove("activeRoundUserId")
            .apply()
    }

    /**
     * Local entries win on id clashes; a cloud course is added only when its id is new. Local
     * [A(id1)] and cloud [A'(id1), B(id2)] give [A, B], sorted by name.
     */
    private fun mergeCustomCourses(local: List<CustomCourse>, cloud: List<CustomCourse>): List<CustomCourse> {
        val localIds = local.map { it.id }.toSet()
        val uniqueCloud = cloud.filter { it.id !in localIds }
        return (local + uniqueCloud).sortedBy { it.name }
    }

    /**
     * Same union by id as mergeCustomCourses, ordered by date descending, the newest-first order
     * that finishRound also keeps by prepending.
     */
    private fun mergeRounds(local: List<GolfRound>, cloud: List<GolfRound>): List<GolfRound> {
        val localIds = local.map { it.id }.toSet()
        val uniqueCloud = cloud.filter { it.id !in localIds }
        return (local + uniqueCloud).sortedByDescending { it.date }
    }

    /** Flag the given rounds as synced to Firebase. */
    private fun markRoundsSynced(ids: List<String>) {
        val idSet = ids.toSet()
        _rounds.value = _rounds.value.map { r ->
            if (r.id in idSet) r.copy(syncedToFirebase = true) else r
        }
        save()
    }

    // Course search against CSV data
    fun search(query: String) {
        // A blank query clears the results without resetting isSearching or searchError, so an
        // earlier error message stays set.
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }

        viewModelScope.launch {
            // The flags are set inside the coroutine. If searches overlap, each one writes its
            // results and the one that finishes last decides what is shown.
            _isSearching.value = true
            _searchError.value = null
            runCatching {
                val results = withContext(Dispatchers.IO) {
                    csvService.searchCourses(query)
                }
                _searchResults.value = results
            }.onFailure { e ->
                _searchError.value = e.message
            }
            _isSearching.value = false
        }
    }

    fun fetchCourseDetail(id: String) {
        // Unlike search, the loading flag is raised before launch, so it is already true when this
        // returns. On failure the previous selectedCourse is kept and the message goes to
        // courseError.
        _isLoadingCourse.value = true
        _courseError.value = null
        viewModelScope.launch {
            runCatching {
                val detail = withContext(Dispatchers.IO) {
                    csvService.fetchCourseDetail(id)
                }
                _selectedCourse.value = detail
            }.onFailure { e ->
                _courseError.value = e.message
            }
            _isLoadingCourse.value = false
        }
    }

    // Round actions
    fun startRound(
        course: CourseDetail,
        teeSet: TeeSet,
        format: RoundFormat = RoundFormat.EIGHTEEN,
        otherPlayerNames: List<String> = emptyList(),
        friendPlayers: List<Pair<String, String>> = emptyList()
    ) {
        // A tee with null holes is treated as having none, which sends startRound to
        // defaultHoles() below.
        val allHoles = teeSet.holes ?: emptyList()
        // The tee's own holes are played when they hold any of the format's holes; defaultHoles()
        // stands in only when they hold none. Partial hole lists are never merged with the defaults.
        val availableHoles = if (allHoles.any { it.holeNumber in format.holes }) allHoles else defaultHoles()
        // Only holes listed in format.holes are kept.
        val holeData = availableHoles.filter { it.holeNumber in format.holes }
        // One score per kept hole, in the tee's order; this count also sets the length of each
        // other player's score list.
        val scores = holeData.map { h ->
            HoleScore(hole = h.holeNumber, par = h.par, yardage = h.yardage, handicap = h.handicap)
        }
        // Start at the first hole of the format (1 for 9/18, 10 for back 9)
        val startHole = when (format) {
            RoundFormat.BACK9 -> 10
            else -> 1
        }

        // Build other players: manual entries + friend players
        val holesCount = holeData.size
        // Each other player gets one null slot per kept hole, so updateOtherPlayerScore's
        // holeIndex matches positions in scores.
        val manualPlayers = otherPlayerNames.map { name ->
            OtherPlayer(name = name, scores = List(holesCount) { null })
        }
        val friendPlayerEntries = friendPlayers.map { (name, friendId) ->
            OtherPlayer(name = name, userId = friendId, scores = List(holesCount) { null })
        }
        val allPlayers = manualPlayers + friendPlayerEntries

        // An 18-hole tee rated 71.4 keeps 71.4. A nine-hole tee rated 35.2, played in a
        // non-EIGHTEEN format, becomes 70.4, but stays 35.2 in EIGHTEEN. When defaults replaced an
        // empty tee nothing is doubled; a missing rating becomes 72.0 and a missing slope 113.
        _activeRound.value = GolfRound(
            courseID = course.id,
            courseName = course.displayName,
            courseLocation = course.location?.displayString ?: "",
            teeSet = teeSet.teeName,
            // GolfRound halves the rating of a nine; a tee of nine holes is rated for its nine, so
            // its rating is doubled here to keep that nine's own rating.
            courseRating = teeSet.courseRating?.let { if (format != RoundFormat.EIGHTEEN && allHoles.size in 1..9) it * 2 else it } ?: 72.0,
            slopeRating = teeSet.slopeRating ?: 113,
            scores = scores,
            roundFormat = format,
            currentHole = startHole,
            otherPlayers = allPlayers
        )
        // Stored at once so load() can resume the round after the process restarts.
        save()
    }

    fun updateHoleScore(score: HoleScore) {
        val active = _activeRound.value ?: return
        // Matches by hole number, not by position; a score whose hole is not in the round changes
        // nothing but still triggers a save.
        val updated = active.scores.map { if (it.hole == score.hole) score else it }
        _activeRound.value = active.copy(scores = updated)
        save()
    }

    fun updateOtherPlayerScore(playerId: String, holeIndex: Int, strokes: Int?) {
        val active = _activeRound.value ?: return
        val playerIdx = active.otherPlayers.indexOfFirst { it.id == playerId }
        // Unknown player ids and indexes outside the round's hole count are ignored without error.
        if (playerIdx < 0 || holeIndex < 0 || holeIndex >= active.scores.size) return
        val updatedPlayers = active.otherPlayers.toMutableList()
        val updatedScores = updatedPlayers[playerIdx].scores.toMutableList()
        updatedScores[holeIndex] = strokes
        updatedPlayers[playerIdx] = updatedPlayers[playerIdx].copy(scores = updatedScores)
        _activeRound.value = active.copy(otherPlayers = updatedPlayers)
        save()
    }

    fun updateCurrentHole(hole: Int) {
        // With no active round the value stays null, but save() still runs.
        _activeRound.value = _activeRound.value?.copy(currentHole = hole)
        save()
    }

    fun finishRound() {
        val active = _activeRound.value ?: return
        // syncedToFirebase is reset so step 0 of refreshFromFirebase uploads the round again if
        // the launch below fails.
        val completed = active.copy(isCompleted = true, syncedToFirebase = false)
        // Prepended so the newest round comes first, the order recalcHandicap's take(20) and
        // recentTrend's take(10) rely on.
        _rounds.value = listOf(completed) + _rounds.value
        recalcHandicap()
        // Cleared before save() so the same write that stores the finished round also removes the
        // activeRound keys.
        _activeRound.value = null
        save()

        // Upload both the main round and shared copies for friends
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    firebaseSync.saveRound(completed, userId)
                    // Also save shared copies so friends can see the score
                    firebaseSync.saveRoundToFriends(completed, userId)
                    // Reached only if both uploads succeed; if saveRoundToFriends throws after
                    // saveRound succeeded, the round stays unsynced and refreshFromFirebase sends
                    // it again.
                    markRoundsSynced(listOf(completed.id))
                }
            }
        }
    }

    /**
     * The round is dropped without entering history; save() then removes the activeRound keys.
     */
    fun abandonRound() {
        _activeRound.value = null
        save()
    }

    fun deleteRound(id: String) {
        // recalcHandicap runs before save(), so the stored player already carries the index
        // without the deleted round.
        _rounds.value = _rounds.value.filter { it.id != id }
        recalcHandicap()
        save()
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    firebaseSync.deleteRound(id, userId)
                }
            }
        }
    }

    // Custom course actions
    fun saveCustomCourse(course: CustomCourse) {
        val idx = _customCourses.value.indexOfFirst { it.id == course.id }
        // Both edits and newly added courses are uploaded.
        if (idx >= 0) {
            val updated = _customCourses.value.toMutableList()
            updated[idx] = course
            _customCourses.value = updated
            save()
        } else {
            _customCourses.value = _customCourses.value + course
            save()
        }
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    firebaseSync.saveCustomCourse(course, userId)
                }
            }
        }
    }

    suspend fun submitCourseForReview(course: CustomCourse) {
        // The local submittedForReview flag is set and saved before the remote call. An exception from
        // that call propagates to the caller.
        val userId = currentUserId ?: throw Exception("User must be signed in to submit courses for review")
        // Mark the course as submitted locally
        val idx = _customCourses.value.indexOfFirst { it.id == course.id }
        // If the course is not in the local list, no flag is set, but the remote submission below
        // still runs.
        if (idx >= 0) {
            val updated = _customCourses.value.toMutableList()
            updated[idx] = updated[idx].copy(submittedForReview = true)
            _customCourses.value = updated
            save()
        }
        firebaseSync.submitCourseForReview(course, userId, null)
    }

    fun deleteCustomCourse(id: String) {
        _customCourses.value = _customCourses.value.filter { it.id != id }
        save()
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    firebaseSync.deleteCustomCourse(id, userId)
                }
            }
        }
    }

    fun searchCustomCourses(query: String): List<CustomCourse> {
        // A blank query returns the whole list; otherwise names are matched as case-insensitive
        // substrings.
        if (query.isBlank()) return _customCourses.value
        return _customCourses.value.filter {
            it.name.contains(query, ignoreCase = true)
        }
    }

    // Handicap
    fun recalcHandicap() {
        // Only completed 18-hole rounds count. Because _rounds is kept newest first, take(20) uses
        // the 20 most recent; with 25 eligible rounds the 5 oldest are left out.
        val eligible = _rounds.value
            .filter { it.isCompleted && it.holesPlayed == 18 }
            .map { it.handicapDifferential }
        _handicapIndex.value = HandicapIndex.calculate(eligible.take(20))
        // Written into the player too, so observers of player see the new index before any save().
        _player.value = _player.value.copy(handicapIndex = _handicapIndex.value)
        
        // Sync handicap to Firebase if signed in
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    // Reads the flow when the coroutine runs, so two quick recalculations may both
                    // send the later value.
                    firebaseSync.updateHandicapIndex(_handicapIndex.value, userId)
                }
            }
        }
    }

    // Stats
    val averageScore: Double?
        get() {
            // Only completed 18-hole rounds count, and null is returned rather than 0 when there
            // are none; rounds of 80 and 85 give 82.5.
            val r = _rounds.value.filter { it.isCompleted && it.holesPlayed == 18 }
            if (r.isEmpty()) return null
            return r.sumOf { it.totalStrokes }.toDouble() / r.size
        }

    val averageToPar: Double?
        get() {
            val r = _rounds.value.filter { it.isCompleted && it.holesPlayed == 18 }
            if (r.isEmpty()) return null
            // Same filter as averageScore; rounds at +8 and +11 give 9.5.
            return r.sumOf { it.totalToPar }.toDouble() / r.size
        }

    /**
     * Lowest stroke total among completed 18-hole rounds; on a tie minByOrNull keeps the first
     * match, which is the newer round.
     */
    val bestRound: GolfRound?
        get() = _rounds.value.filter { it.isCompleted && it.holesPlayed == 18 }.minByOrNull { it.totalStrokes }

    val recentTrend: List<Double>
        get() {
            // Unlike the stats above, this includes nine-hole rounds, provided holesPlayed equals
            // the number of score slots. It takes the ten newest and reverses them so the list
            // runs oldest to newest: newest-first [+3, +5] becomes [5.0, 3.0].
            return _rounds.value
                .filter { it.isCompleted && it.holesPlayed == it.scores.size && it.holesPlayed > 0 }
                .take(10)
                .reversed().map { it.totalToPar.toDouble() }
        }

    // Friend actions
    fun addFriend(friend: Friend) {
        // Check if friend already exists
        if (_friends.value.any { it.id == friend.id }) return
        
        // With a user set, the friend is only sent remotely and reaches _friends through the
        // listener from setUserId; without one it is added locally and the list is kept sorted by
        // name.
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    firebaseSync.addFriend(friend, userId)
                }
            }
        } ?: run {
            _friends.value = (_friends.value + friend).sortedBy { it.name }
            save()
        }
    }

    fun removeFriend(id: String) {
        // Same split as addFriend: a remote removal with a user, a local filter without one.
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    firebaseSync.removeFriend(id, userId)
                }
            }
        } ?: run {
            _friends.value = _friends.value.filter { it.id != id }
            save()
        }
    }

    fun acceptFriendRequest(id: String) {
        // With a user, the ACCEPTED status reaches _friends only through the friends listener.
        currentUserId?.let { userId ->
            viewModelScope.launch {
                runCatching {
                    firebaseSync.updateFriendStatus(id, FriendStatus.ACCEPTED, userId)
                }
            }
        } ?: run {
            _friends.value = _friends.value.map {
                if (it.id == id) it.copy(status = FriendStatus.ACCEPTED) else it
            }
            save()
        }
    }

    suspend fun searchUsers(friendCode: String): Friend? {
        // Returns null when no user is set, but throws when the code is already in the friends
        // list, so callers must handle both outcomes.
        val userId = currentUserId ?: return null
        // Check if a friend with this code already exists
        if (_friends.value.any { it.friendCode == friendCode }) {
            throw Exception("This friend has already been added")
        }
        return firebaseSync.searchUserByFriendCode(friendCode, userId)
    }

    suspend fun submitSupportIssue(issue: String) {
        // Throws when no user is set, unlike most actions here, which simply stay local; errors
        // from the remote call also propagate.
        val userId = currentUserId ?: throw Exception("You must be signed in to submit support issues")
        val userName = _player.value.name
        firebaseSync.submitSupportIssue(userId, null, userName, issue)
    }

    /**
     * Push completed rounds and custom courses to Firebase before the user
     * signs out.
     */
    suspend fun syncBeforeSignOut() {
        // No runCatching here, so an upload error reaches the caller. Every completed round is
        // sent, not just unsynced ones, and no sync flags are updated.
        val userId = currentUserId ?: return
        
        // 1. Sync all completed rounds
        val completedRounds = _rounds.value.filter { it.isCompleted }
        firebaseSync.syncAllRounds(completedRounds, userId)
        
        // 2. Sync all custom courses
        firebaseSync.syncAllCustomCourses(_customCourses.value, userId)
    }

    /**
     * Fallback 18-hole layout that startRound uses when the tee has none of the format's holes;
     * each hole's handicap equals its number, and the two lists must stay the same length because
     * yardages is indexed by position in pars.
     */
    private fun defaultHoles(): List<HoleData> {
        val pars = listOf(4, 5, 4, 3, 4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 4, 5)
        val yardages = listOf(380, 502, 390, 185, 415, 365, 160, 520, 410, 395, 175, 420, 530, 385, 195, 405, 445, 545)
        return pars.mapIndexed { i, p ->
            HoleData(holeNumber = i + 1, par = p, yardage = yardages[i], handicap = i + 1)
        }
    }
}
