/*
 * Tests AppDataStore directly against the Robolectric application context. It covers starting,
 * scoring, finishing and abandoning rounds, persistence across a new instance, and merging with
 * the Firestore copy reached through FirebaseSyncManager. Each test builds its own store, and a
 * second store built on the same app acts as a restart by reading what the first one saved. Work
 * that setUserId triggers is queued on the main looper, so the sync tests call idle() before
 * asserting. Cloud data sits under a random uid, so runs do not see each other's documents.
 */
package com.welviren.golfsimple.services

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welviren.golfsimple.CustomCourse
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.HandicapIndex
import com.welviren.golfsimple.HoleData
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.TeeSet
import com.welviren.golfsimple.playRound
import com.welviren.golfsimple.testCourse
import com.welviren.golfsimple.testPars
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDataStoreTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val course = testCourse()
    /**
     * This is the first tee of the shared test course; later assertions name it "Blue".
     */
    private val blue = course.tees!!.all.first()

    /**
     * Runs the tasks queued on Robolectric's main looper, which the test thread does not run by
     * itself.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startRoundUsesDefaultHolesForTeesWithNoneOfTheFormatsHoles() {
        val store = AppDataStore(app)
        // This tee only has holes 1–9, so a BACK9 round finds none of holes 10–18 and falls back
        // to the default pars 4,3,4,5,4,3,4,4,5. Its null rating and slope become 72.0 and 113.
        store.startRound(course, TeeSet("Nine", null, null, List(9) { HoleData(it + 1, 3) }), RoundFormat.BACK9)
        val defaults = store.activeRound.value!!
        assertEquals((10..18).toList(), defaults.scores.map { it.hole })
        assertEquals(listOf(4, 3, 4, 5, 4, 3, 4, 4, 5), defaults.scores.map { it.par })
        assertEquals(72.0, defaults.courseRating, 0.0)
        assertEquals(113, defaults.slopeRating)
        assertEquals("Test Links", defaults.courseName)
        assertEquals("Springfield, ON, Canada", defaults.courseLocation)

        // Plain names come first with a null userId, then friend players with their uid. Each
        // extra player starts with nine null scores, one per back-nine hole.
        store.startRound(course, blue, RoundFormat.BACK9, listOf("Pat"), listOf("Bea" to "uid-bea"))
        val back = store.activeRound.value!!
        assertEquals((10..18).toList(), back.scores.map { it.hole })
        assertEquals(testPars.drop(9), back.scores.map { it.par })
        // A back-nine round begins at hole 10, not hole 1.
        assertEquals(10, back.currentHole)
        assertEquals(RoundFormat.BACK9, back.roundFormat)
        assertEquals("Blue", back.teeSet)
        assertEquals(listOf(null, "uid-bea"), back.otherPlayers.map { it.userId })
        assertTrue(back.otherPlayers.all { it.scores == List(9) { null } })
    }

    @Test
    fun scoresAndHoleMovesUpdateTheActiveRound() {
        val store = AppDataStore(app)
        store.startRound(course, blue, otherPlayerNames = listOf("Pat"))
        val pat = store.activeRound.value!!.otherPlayers.single()

        // scores[2] is the third hole; the copy keeps its hole and par and changes only strokes
        // and putts.
        store.updateHoleScore(store.activeRound.value!!.scores[2].copy(strokes = 4, putts = 2))
        // Other-player scores take a zero-based index, so 2 sets the third entry and take(3) reads
        // null, null, 5.
        store.updateOtherPlayerScore(pat.id, 2, 5)
        store.updateOtherPlayerScore(pat.id, 18, 7) // past the last hole: ignored
        // An unknown player id changes nothing.
        store.updateOtherPlayerScore("nobody", 0, 7)
        store.updateCurrentHole(4)

        val active = store.activeRound.value!!
        assertEquals(listOf(null, null, 4), active.scores.take(3).map { it.strokes })
        assertEquals(2, active.scores[2].putts)
        assertEquals(listOf(null, null, 5), active.otherPlayers.single().scores.take(3))
        // totalStrokes adds only the entered scores, so a single 5 among nulls gives 5.
        assertEquals(5, active.otherPlayers.single().totalStrokes())
        assertEquals(4, active.currentHole)
    }

    @Test
    fun finishMovesTheRoundToHistoryAndOnlyFull18HoleRoundsSetTheHandicap() {
        val store = AppDataStore(app)
        // With no user id the finished round is stored as not synced, and a nine-hole round leaves
        // the handicap at 0.0.
        store.playRound(format = RoundFormat.FRONT9)
        assertNull(store.activeRound.value)
        assertTrue(store.rounds.value.single().isCompleted)
        assertFalse(store.rounds.value.single().syncedToFirebase)
        assertEquals(0.0, store.handicapIndex.value, 0.0)

        store.startRound(course, blue)
        // An 18-hole round finished with only one hole scored still leaves the handicap at 0.0.
        store.updateHoleScore(store.activeRound.value!!.scores[0].copy(strokes = 4))
        store.finishRound()
        assertEquals(0.0, store.handicapIndex.value, 0.0)

        // Only this complete round feeds the index, so the index equals calculate over its single
        // differential. The latest round is first in history, with 90 strokes in total.
        store.playRound()
        val latest = store.rounds.value.first()
        assertEquals(3, store.rounds.value.size)
        assertEquals(90, latest.totalStrokes)
        assertEquals(HandicapIndex.calculate(listOf(latest.handicapDifferential)), store.handicapIndex.value, 1e-9)
        // The player profile carries the same value as the store's handicapIndex.
        assertEquals(store.handicapIndex.value, store.player.value.handicapIndex, 0.0)
    }

    @Test
    fun abandonDropsTheActiveRoundAndKeepsHistory() {
        val store = AppDataStore(app)
        store.playRound()
        store.startRound(course, blue)
        store.abandonRound()
        assertNull(store.activeRound.value)
        assertEquals(1, store.rounds.value.size)
        // Abandoning also clears the saved copy, so a later launch finds nothing to resume.
        assertEquals(Pair<GolfRound?, String?>(null, null), store.peekSavedActiveRound())
    }

    @Test
    fun roundsActiveRoundAndPlayerSurviveARestart() {
        val store = AppDataStore(app)
        store.updatePlayer("Ann", "Oakville")
        store.playRound()
        store.startRound(course, blue, otherPlayerNames = listOf("Pat"))
        store.updateHoleScore(store.activeRound.value!!.scores[0].copy(strokes = 3, fairwayHit = true))

        // A second instance on the same app reads everything back: the history, the round in
        // progress with its first-hole score, the player's name and the handicap.
        val reloaded = AppDataStore(app)
        assertEquals(store.rounds.value, reloaded.rounds.value)
        assertEquals(store.activeRound.value, reloaded.activeRound.value)
        assertEquals("Ann", reloaded.player.value.name)
        assertEquals(store.handicapIndex.value, reloaded.handicapIndex.value, 0.0)
    }

    @Test
    fun savedActiveRoundIsTaggedWithItsOwner() {
        val store = AppDataStore(app)
        store.startRound(course, blue)
        val (round, owner) = store.peekSavedActiveRound()
        assertEquals(store.activeRound.value, round)
        // Before any setUserId, the saved round's owner is an empty string.
        assertEquals("", owner)

        val uid = "u-" + UUID.randomUUID()
        store.setUserId(uid)
        // The owner tag is written with the next save, so this hole change after setUserId carries
        // the uid.
        store.updateCurrentHole(2)
        assertEquals(uid, store.peekSavedActiveRound().second)
        assertEquals(2, store.peekSavedActiveRound().first!!.currentHole)

        store.clearUserData()
        assertEquals(Pair<GolfRound?, String?>(null, null), store.peekSavedActiveRound())
    }

    @Test
    fun refreshKeepsLocalCopiesAddsCloudOnesAndOrdersThem() {
        val uid = "u-" + UUID.randomUUID()
        val store = AppDataStore(app)
        store.setUserId(uid)
        store.playRound()
        val mine = store.rounds.value.single()
        // With a user id set, finishing the round marks it as synced.
        assertTrue(mine.syncedToFirebase)
        store.saveCustomCourse(CustomCourse(name = "Mine", holePars = List(9) { 4 }, dateCreated = 1_000))

        val cloud = FirebaseSyncManager()
        val older = mine.copy(id = "cloud-old", date = mine.date - 86_400_000, notes = "old")
        val newer = mine.copy(id = "cloud-new", date = mine.date + 60_000, notes = "new")
        runBlocking {
            // This cloud copy has the same id as the local round but different notes. After the
            // refresh the local copy wins and its notes stay empty.
            cloud.saveRound(mine.copy(notes = "edited elsewhere"), uid)
            cloud.saveRound(older, uid)
            cloud.saveRound(newer, uid)
            // The cloud edit to the existing local course is likewise ignored; only the new id
            // "zeta" is added.
            cloud.saveCustomCourse(store.customCourses.value.single().copy(location = "elsewhere"), uid)
            cloud.saveCustomCourse(CustomCourse(id = "zeta", name = "Alpha", holePars = List(18) { 4 }, dateCreated = 2_000), uid)
            store.refreshFromFirebase()
        }

        // History runs newest first: cloud-new is 60,000 ms after mine and cloud-old is 86,400,000
        // ms (one day) before it.
        assertEquals(listOf("cloud-new", mine.id, "cloud-old"), store.rounds.value.map { it.id })
        assertEquals("", store.rounds.value[1].notes)
        // Alpha, which exists only in the cloud, is listed ahead of the local Mine.
        assertEquals(listOf("Alpha", "Mine"), store.customCourses.value.map { it.name })
        assertEquals("", store.customCourses.value[1].location)
    }

    @Test
    fun firstSyncPushesLocalDataAndMergesCloudOnlyItems() {
        val uid = "u-" + UUID.randomUUID()
        val store = AppDataStore(app)
        store.playRound()
        store.saveCustomCourse(CustomCourse(name = "Zulu", holePars = List(9) { 4 }, dateCreated = 1_000))
        val local = store.rounds.value.single()
        val cloud = FirebaseSyncManager()
        runBlocking {
            cloud.saveRound(local.copy(id = "cloud-only", date = local.date - 1_000), uid)
            cloud.saveCustomCourse(CustomCourse(id = "c2", name = "Alpha", holePars = List(9) { 3 }, dateCreated = 2_000), uid)
        }

        // The first setUserId on a store holding unsynced data pushes that data and pulls in
        // cloud-only items; idle() runs this queued work.
        store.setUserId(uid)
        idle()

        // The local round is 1,000 ms newer than cloud-only, so it comes first, and every round
        // ends up marked synced.
        assertEquals(listOf(local.id, "cloud-only"), store.rounds.value.map { it.id })
        assertTrue(store.rounds.value.all { it.syncedToFirebase })
        assertEquals(listOf("Zulu", "Alpha"), store.customCourses.value.map { it.name })
        // The cloud now holds both rounds and both courses. Rounds read back newest first and
        // courses oldest first, Zulu (1,000) before Alpha (2,000).
        assertEquals(listOf(local.id, "cloud-only"), runBlocking { cloud.fetchRounds(uid) }.map { it.id })
        assertEquals(listOf("Zulu", "Alpha"), runBlocking { cloud.fetchCustomCourses(uid) }.map { it.name })
    }
}
