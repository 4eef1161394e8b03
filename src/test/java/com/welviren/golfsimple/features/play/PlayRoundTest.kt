/*
 * Plays rounds on courses found through the Play tab's search. A chosen tee and extra players
 * shape a new round, and a nine-hole tee keeps its own holes. Scores entered through the store and
 * the hole sheet are saved along with the handicap index, and abandoning a round stores nothing.
 * Each test starts with a fresh account and uses the shared Play helpers. Expected hole data is
 * read from the store's selected course rather than written out.
 */
package com.welviren.golfsimple.features.play

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.welviren.golfsimple.MainActivity
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.store
import com.welviren.golfsimple.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class PlayRoundTest {
    @get:Rule(order = 0)
    val fresh = FreshAccount()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun chosenTeeAndPlayersStartAnEighteenHoleRound() {
        rule.openPlayTab()
        rule.searchFor("Cedar Narrows", "Cedar Narrows Golf & Country Club")
        rule.onNodeWithText("Cedar Narrows Golf & Country Club", substring = true).performClick()
        rule.waitForText("South - White")
        rule.onNodeWithText("South - White").performClick()
        val list = rule.onNode(hasScrollAction())
        // Adds Ann and then Bo, scrolling back to the name field before each entry.
        for (name in listOf("Ann", "Bo")) {
            list.performScrollToNode(hasText("Player name"))
            rule.onNodeWithText("Player name").performTextInput(name)
            rule.onNodeWithText("Add").performClick()
        }
        // Removes the first entry, Ann, so only Bo remains.
        rule.onAllNodesWithContentDescription("Remove")[0].performClick()
        list.performScrollToNode(hasText("Start Round"))
        rule.onNodeWithText("Start Round").performClick()
        rule.waitForText("Finish")

        // Reads the tee from the same selected course the round was built from, so the expected
        // pars and yardages share its source.
        val tee = rule.store.selectedCourse.value!!.tees!!.all.single { it.teeName == "South - White" }
        val round = rule.store.activeRound.value!!
        assertEquals((1..18).toList(), round.scores.map { it.hole })
        assertEquals(tee.holes!!.map { it.par to it.yardage }, round.scores.map { it.par to it.yardage })
        assertEquals("South - White", round.teeSet)
        assertEquals("Cedar Narrows Golf & Country Club", round.courseName)
        // The rating and slope come from the South - White tee.
        assertEquals(69.5, round.courseRating, 0.0)
        assertEquals(121, round.slopeRating)
        assertEquals(RoundFormat.EIGHTEEN, round.roundFormat)
        assertEquals(listOf("Bo"), round.otherPlayers.map { it.name })
        assertEquals(1, round.currentHole)
    }

    @Test
    fun nineHoleTeePlaysItsOwnHoles() {
        rule.openPlayTab()
        rule.startRoundOn("Fenwick", "Fenwick Mills Golf Course", tee = "Red", format = "Front 9")
        val tee = rule.store.selectedCourse.value!!.tees!!.all.single { it.teeName == "Red" }
        // Equal lists mean the round has as many holes as the Red tee lists, with the same pars
        // and yardages.
        assertEquals(tee.holes!!.map { it.par to it.yardage }, rule.store.activeRound.value!!.scores.map { it.par to it.yardage })
    }

    @Test
    fun scoresOnTwoHolesAndFinishSaveTheRound() {
        rule.openPlayTab()
        val account = fresh.account
        rule.startRoundOn("Lakeport Falls", "Birchwood Hollow Golf Club")
        val store = rule.store
        // Holes 3-18 at par through the store; holes 1 and 2 through the hole sheet.
        store.activeRound.value!!.scores.drop(2).forEach { store.updateHoleScore(it.copy(strokes = it.par)) }
        rule.onNodeWithText("Tap to enter score").performClick()
        rule.onNodeWithContentDescription("More Strokes").performClick()
        // Marked only on hole 1, hence the (true, false) below.
        rule.onNodeWithText("Fairway hit").performClick()
        rule.onNodeWithText("Save Score").performClick()
        rule.onNodeWithContentDescription("Next hole").performClick()
        rule.onNodeWithText("Tap to enter score").performClick()
        rule.onNodeWithText("Save Score").performClick()
        val played = store.activeRound.value!!
        // Next hole moved the round to hole 2.
        assertEquals(2, played.currentHole)
        assertEquals(listOf(true, false), played.scores.take(2).map { it.fairwayHit })
        assertEquals(1, played.totalToPar)

        rule.onNodeWithText("Finish").performClick()
        rule.onNodeWithText("Finish & Save").performClick()
        rule.waitForText("Custom Courses")
        assertNull(store.activeRound.value)
        val saved = store.rounds.value.single()
        assertEquals(played.totalStrokes, saved.totalStrokes)
        // With one round, the index is its differential less 2.0, using rating 72.6 and slope 131.
        // For example, 73 strokes give (0.4 × 113 / 131) − 2.0 ≈ −1.655.
        val expected = (played.totalStrokes - 72.6) * 113.0 / 131.0 - 2.0
        assertEquals(expected, store.handicapIndex.value, 1e-9)
        rule.waitUntil(5_000) { firestoreDoc("users/${account.uid}/rounds", saved.id) != null }
        // The user document in Firestore carries the same index.
        assertEquals(expected, firestoreDoc("users", account.uid)!!["handicapIndex"] as Double, 1e-9)

        rule.onNodeWithContentDescription("History").performClick()
        rule.waitForText("${saved.totalStrokes} strokes")
        rule.onNodeWithText("Birchwood Hollow").assertExists()
        rule.onNodeWithContentDescription("Home").performClick()
        // Home shows the index to one decimal place.
        rule.waitForText("%.1f".format(expected))
    }

    @Test
    fun abandonLeavesNoRound() {
        rule.openPlayTab()
        rule.startRoundOn("Dry Wash", "Copper Mesa Golf Club")
        rule.onNodeWithContentDescription("Abandon").performClick()
        rule.onNodeWithText("Your scores will not be saved.").assertExists()
        rule.onNodeWithText("Abandon").performClick()
        rule.waitForText("Custom Courses")
        assertNull(rule.store.activeRound.value)
        // Nothing is left for a later session to pick up.
        assertNull(rule.store.peekSavedActiveRound().first)
        assertTrue(rule.store.rounds.value.isEmpty())
    }
}
