/*
 * Saves rounds and custom courses through FirebaseSyncManager to Firestore under users/<uid>, then
 * checks that they read back whole. It also checks how hand-written documents are parsed: missing
 * fields get defaults, Long and Double numbers are both read, and entries without required fields
 * are dropped. Each test instance uses a fresh random uid, so documents from other runs do not mix
 * in.
 */
package com.welviren.golfsimple.services

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.welviren.golfsimple.CustomCourse
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.OtherPlayer
import com.welviren.golfsimple.RoundFormat
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseSyncManagerTest {

    private val sync = FirebaseSyncManager()
    private val uid = "u-" + UUID.randomUUID()

    /**
     * Writes a map straight to Firestore without going through the save methods, so the parser
     * meets field types and gaps the app itself would not write.
     */
    private fun rawDoc(collection: String, id: String, data: Map<String, Any?>) = runBlocking<Unit> {
        Firebase.firestore.collection("users").document(uid).collection(collection).document(id).set(data)
    }

    @Test
    fun roundsWriteAndParseBackWholeNewestFirst() = runBlocking {
        val round = GolfRound(
            courseID = "US-7", courseName = "Pine Creek", courseLocation = "Austin, TX", teeSet = "Blue - Men",
            courseRating = 70.4, slopeRating = 128, date = 1_700_000_123_456, roundFormat = RoundFormat.BACK9,
            weather = "Windy", notes = "n", isCompleted = true, currentHole = 18, syncedToFirebase = false,
            scores = listOf(
                HoleScore(10, 4, 380, 7, 5, 2, true, false, 1),
                HoleScore(11, 3, 160, 15, 3, 1, null, true),
                HoleScore(12, 5)
            ),
            otherPlayers = listOf(OtherPlayer(name = "Bea", userId = "uid-bea", scores = listOf(4, null, 6)))
        )
        // This round is one millisecond older and has no other players, so it must sort after
        // round.
        val earlier = round.copy(id = "earlier", date = round.date - 1, otherPlayers = emptyList())
        sync.saveRound(earlier, uid)
        sync.saveRound(round, uid)

        // Fetching returns rounds newest first, equal in every field to what was saved except that
        // syncedToFirebase is now true.
        assertEquals(listOf(round, earlier).map { it.copy(syncedToFirebase = true) }, sync.fetchRounds(uid))
    }

    @Test
    fun roundParsingFillsDefaultsAndReadsEitherNumberType() = runBlocking {
        // This is 1,700,000,000 seconds; parsing converts it to milliseconds, so the expected date
        // is 1_700_000_000_000.
        val date = Timestamp(1_700_000_000, 0)
        // In r1, 70L becomes 70.0 and 125.0 becomes 125, and the unknown roundFormat falls back to
        // EIGHTEEN. A score without a hole is dropped and one without a par gets 4. The player
        // without an id is dropped, and a non-number score becomes null.
        rawDoc("rounds", "r1", mapOf(
            "id" to "r1", "courseID" to "CAN-1", "courseName" to "Oak", "date" to date,
            "courseRating" to 70L, "slopeRating" to 125.0, "roundFormat" to "Twelve holes",
            "scores" to listOf(mapOf("hole" to 1L), mapOf("par" to 3L), mapOf("hole" to 2.0, "par" to 5L, "strokes" to 6.0)),
            "otherPlayers" to listOf(mapOf("id" to "p", "name" to "Pat", "scores" to listOf(4L, "x", 5.0)), mapOf("name" to "No id"))
        ))
        // These three documents lack a courseName, lack a date, or hold a score entry that is not
        // a map, and each is left out of the result entirely.
        rawDoc("rounds", "no-name", mapOf("id" to "no-name", "courseID" to "CAN-1", "date" to date))
        rawDoc("rounds", "no-date", mapOf("id" to "no-date", "courseID" to "CAN-1", "courseName" to "Oak"))
        rawDoc("rounds", "bad-score", mapOf("id" to "bad-score", "courseID" to "CAN-1", "courseName" to "Oak", "date" to date, "scores" to listOf("x")))

        // Fields that were not set take their defaults: an empty teeSet, not completed, and
        // current hole 1.
        val expected = GolfRound(
            id = "r1", courseID = "CAN-1", courseName = "Oak", teeSet = "", courseRating = 70.0, slopeRating = 125,
            date = 1_700_000_000_000, roundFormat = RoundFormat.EIGHTEEN, isCompleted = false, currentHole = 1,
            scores = listOf(HoleScore(1, 4), HoleScore(2, 5, strokes = 6)),
            otherPlayers = listOf(OtherPlayer(id = "p", name = "Pat", scores = listOf(4, null, 5)))
        )
        assertEquals(listOf(expected), sync.fetchRounds(uid))
    }

    @Test
    fun customCoursesWriteAndParseBackOldestFirstWithDefaults() = runBlocking {
        val back = CustomCourse(name = "Back", location = "Here", holePars = List(9) { 3 + it % 3 },
            courseFormat = RoundFormat.BACK9, dateCreated = 2_000_500, submittedForReview = true)
        val front = CustomCourse(name = "Front", holePars = List(9) { 4 }, courseFormat = RoundFormat.FRONT9, dateCreated = 1_000)
        sync.saveCustomCourse(back, uid)
        // Saved as a batch here, this course reads back the same way as one saved on its own.
        sync.syncAllCustomCourses(listOf(front), uid)
        // Timestamp(3_000, 0) becomes 3_000_000 ms, the non-number par becomes 4, and the unknown
        // format becomes the CustomCourse default.
        rawDoc("customCourses", "raw", mapOf("id" to "raw", "name" to "Raw", "holePars" to listOf(5L, "x", 3.0),
            "courseFormat" to "Odd", "dateCreated" to Timestamp(3_000, 0)))
        // A course without holePars is dropped.
        rawDoc("customCourses", "no-pars", mapOf("id" to "no-pars", "name" to "No pars", "dateCreated" to Timestamp(4_000, 0)))

        val raw = CustomCourse(id = "raw", name = "Raw", holePars = listOf(5, 4, 3), dateCreated = 3_000_000)
        // Courses come back oldest first by dateCreated: 1,000, then 2,000,500, then 3,000,000.
        assertEquals(listOf(front, back, raw), sync.fetchCustomCourses(uid))
    }
}
