/*
 * Tests the friend features across several real accounts, each with its own AppDataStore backed by
 * Firestore. It covers requests, acceptance and removal seen from both sides, sharing a finished
 * round with a friend who played in it, and the friends listener. Store updates arrive through
 * listeners whose callbacks run on the main looper. Every step that changes Firestore is therefore
 * followed by idle() before the stores are read.
 */
package com.welviren.golfsimple.services

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welviren.golfsimple.CourseDetail
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.FriendStatus
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.HoleData
import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.TeeSet
import com.welviren.golfsimple.newAccount
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FriendsSyncTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sync = FirebaseSyncManager()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setUserId starts the store's syncing, and idling straight away lets that first work finish.
     */
    private fun signedInStore(uid: String) = AppDataStore(app).apply { setUserId(uid); idle() }

    /**
     * Reduces each friend to id, status and who sent the request, which are the parts both sides
     * must agree on.
     */
    private fun AppDataStore.links() = friends.value.map { Triple(it.id, it.status, it.initiatedByMe) }

    @Test
    fun friendRequestReachesBothSidesAndAcceptOrRemoveChangesBoth() {
        // The first component is the uid and the fourth is the friend code that searchUsers takes.
        val (ann, _, _, annCode) = newAccount("Ann")
        val (bea, _, _, beaCode) = newAccount("Bea")
        val annStore = signedInStore(ann)
        val beaStore = signedInStore(bea)
        // Set profile handicaps keep the listeners off the recalculation path (tested below)
        runBlocking { sync.updateHandicapIndex(8.4, ann); sync.updateHandicapIndex(12.1, bea) }

        // A search result already has the shape of a pending request from the searcher, before
        // anything is stored.
        val found = runBlocking { annStore.searchUsers(beaCode) }!!
        assertEquals(listOf(Triple(bea, FriendStatus.PENDING, true)), listOf(Triple(found.id, found.status, found.initiatedByMe)))
        annStore.addFriend(found)
        idle()
        assertEquals(listOf(Triple(bea, FriendStatus.PENDING, true)), annStore.links())
        assertEquals(listOf(Triple(ann, FriendStatus.PENDING, false)), beaStore.links())
        // dateAdded is copied from the actual entry because it depends on the clock; the handicap
        // of 12.1 is the one set on Bea's profile.
        assertEquals(Friend(bea, "Bea", beaCode, "Springfield", 12.1, annStore.friends.value[0].dateAdded, FriendStatus.PENDING, true),
            annStore.friends.value[0])

        // Bea accepts using Ann's uid. Both sides must change to ACCEPTED and keep who sent the
        // request.
        beaStore.acceptFriendRequest(ann)
        idle()
        assertEquals(listOf(Triple(bea, FriendStatus.ACCEPTED, true)), annStore.links())
        assertEquals(listOf(Triple(ann, FriendStatus.ACCEPTED, false)), beaStore.links())

        // Searching for a code that is already a friend, or for one's own code, throws, while an
        // unknown code returns null.
        assertThrows(Exception::class.java) { runBlocking { annStore.searchUsers(beaCode) } }
        assertThrows(Exception::class.java) { runBlocking { annStore.searchUsers(annCode) } }
        assertNull(runBlocking { annStore.searchUsers("ZZZZZ9") })

        // Removal by either side clears both lists.
        beaStore.removeFriend(ann)
        idle()
        assertTrue(annStore.friends.value.isEmpty())
        assertTrue(beaStore.friends.value.isEmpty())
    }

    @Test
    fun finishedRoundIsSharedWithFriendPlayersFromTheirSide() {
        val ann = newAccount("Ann").uid
        val bea = newAccount("Bea").uid
        val store = signedInStore(ann)
        val tee = TeeSet("White", 70.0, 120, List(18) { HoleData(it + 1, 4) })
        // Pat comes first and Bea, a friend player, second, so players[1] below is Bea.
        store.startRound(CourseDetail(id = "CAN-2", clubName = "Elm"), tee, otherPlayerNames = listOf("Pat"), friendPlayers = listOf("Bea" to bea))
        val players = store.activeRound.value!!.otherPlayers
        store.activeRound.value!!.scores.forEachIndexed { i, s ->
            store.updateHoleScore(s.copy(strokes = 4, putts = 2))
            // i is the zero-based hole index, so all 18 of Bea's scores are set to 5.
            store.updateOtherPlayerScore(players[1].id, i, 5)
        }
        store.finishRound()
        idle()

        val mine = store.rounds.value.single()
        val theirs = runBlocking { sync.fetchRounds(bea) }.single()
        assertEquals(mine.id, theirs.id)
        // Bea's copy uses her own scores as the main card, without putts. It lists Ann, with her
        // uid and scores of 4, ahead of Pat.
        assertEquals(List(18) { 5 }, theirs.scores.map { it.strokes })
        assertTrue(theirs.scores.all { it.putts == null })
        assertEquals(listOf("Ann" to ann, "Pat" to null), theirs.otherPlayers.map { it.name to it.userId })
        assertEquals(List(18) { 4 }, theirs.otherPlayers[0].scores)
        assertTrue(mine.syncedToFirebase)
    }

    @Test
    fun listenToFriendsListsPendingFirstAndFillsAMissingHandicapFromRounds() {
        val ann = newAccount("Ann").uid
        val bea = newAccount("Bea").uid
        val cal = newAccount("Cal").uid
        val noProfile = "u-" + UUID.randomUUID()
        fun round(strokes: Int) = GolfRound(courseID = "c", courseName = "C", teeSet = "T", courseRating = 72.0,
            slopeRating = 113, isCompleted = true, scores = listOf(HoleScore(1, 4, strokes = strokes)))
        runBlocking {
            // All three links are made from Ann's side, including one to a uid that has no users
            // document.
            for (id in listOf(cal, bea, noProfile)) sync.addFriend(Friend(id, "", "", ""), ann)
            sync.updateFriendStatus(ann, FriendStatus.ACCEPTED, cal)
            sync.updateHandicapIndex(9.0, cal)
            // Bea has no handicap on her profile, only two one-hole rounds at a rating of 72.0 and
            // a slope of 113.
            sync.saveRound(round(82), bea)
            sync.saveRound(round(92), bea)
        }

        val latest = AtomicReference<List<Friend>?>(null)
        val reg = sync.listenToFriends(ann) { latest.set(it) }
        val end = System.currentTimeMillis() + 5_000
        // The listener calls back through the main looper, so the loop keeps idling for up to 5
        // seconds until a first list arrives.
        while (latest.get() == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }

        val friends = latest.get()!!
        // The account without a profile is left out, and the pending link comes before the
        // accepted one.
        assertEquals(listOf(bea to FriendStatus.PENDING, cal to FriendStatus.ACCEPTED), friends.map { it.id to it.status })
        // The expected 15.0 is the mean of 10 and 20, the strokes over the 72.0 rating of Bea's
        // two rounds at slope 113.
        assertEquals(15.0, friends[0].handicapIndex!!, 1e-9)
        assertEquals(9.0, friends[1].handicapIndex!!, 0.0)

        // After remove(), the later deletion of Cal must not reach the callback, so the last list
        // stays unchanged.
        reg.remove()
        runBlocking { sync.removeFriend(cal, ann) }
        idle()
        assertEquals(friends, latest.get())
    }
}
