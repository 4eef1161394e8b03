/*
 * Covers custom courses on the Play tab: creating one in the editor, playing it, editing, deleting
 * and submitting it for review. FreshAccount gives each test a new account before the compose rule
 * starts. openCustomCourses opens the Play tab, can save a course through the store and wait for
 * its Firestore document, and then opens the custom course list. Backend checks use firestoreDoc,
 * which returns null when a document is missing.
 */
package com.welviren.golfsimple.features.play

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welviren.golfsimple.CustomCourse
import com.welviren.golfsimple.MainActivity
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.store
import com.welviren.golfsimple.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class PlayCustomCourseTest {
    @get:Rule(order = 0)
    val fresh = FreshAccount()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Opens the Play tab's custom courses with [course] saved (and uploaded) beforehand. */
    private fun openCustomCourses(course: CustomCourse? = null): String {
        rule.openPlayTab()
        val uid = fresh.account.uid
        course?.let {
            rule.store.saveCustomCourse(it)
            // Waits for the upload, so later steps start from a course already in Firestore.
            rule.waitUntil(5_000) { firestoreDoc("users/$uid/customCourses", it.id) != null }
        }
        rule.onNodeWithText("Custom Courses").performClick()
        // The search field's hint shows the list screen is open.
        rule.waitForText("Search saved courses")
        return uid
    }

    @Test
    fun backNineCoursePlaysHolesTenToEighteen() {
        openCustomCourses()
        rule.onNodeWithText("New").performClick()
        rule.onNodeWithText("Enter course name").performTextInput("Back Acres")
        rule.onNodeWithText("City, State or Country").performTextInput("Testville")
        rule.onNodeWithText("Back 9").performClick()
        rule.clickInList("Save Course")
        rule.waitForText("Back Acres")
        val saved = rule.store.customCourses.value.single()
        assertEquals(RoundFormat.BACK9, saved.courseFormat)
        // No pars were typed, so the saved course holds nine 4s.
        assertEquals(List(9) { 4 }, saved.holePars)

        // The tab bar's "Play" carries the same text; the course's button has no description.
        rule.onNode(hasText("Play") and !hasContentDescription("Play")).performClick()
        rule.clickInList("Start Round")
        rule.waitForText("Finish")
        val round = rule.store.activeRound.value!!
        assertEquals((10..18).toList(), round.scores.map { it.hole })
        assertEquals(10, round.currentHole)
        assertEquals(RoundFormat.BACK9, round.roundFormat)
        assertEquals("Back Acres", round.courseName)
        rule.onNodeWithText("Hole 10").assertExists()
    }

    @Test
    fun customNineKeepsItsParsAndIsRatedAtItsPar() {
        val pars = listOf(3, 5, 3, 4, 4, 4, 5, 4, 4)
        openCustomCourses(CustomCourse(name = "Gannet Ridge", holePars = pars, courseFormat = RoundFormat.FRONT9))
        rule.onNode(hasText("Play") and !hasContentDescription("Play")).performClick()
        rule.clickInList("Start Round")
        rule.waitForText("Finish")
        val store = rule.store
        // The round keeps the course's pars in order.
        assertEquals(pars, store.activeRound.value!!.scores.map { it.par })
        // 40 strokes on the par-36 nine: four holes one over par.
        store.activeRound.value!!.scores.take(4).forEach { store.updateHoleScore(it.copy(strokes = it.par + 1)) }
        store.activeRound.value!!.scores.drop(4).forEach { store.updateHoleScore(it.copy(strokes = it.par)) }
        // A differential of 4.0 from 40 strokes on par 36 means the nine is rated at 36 with no
        // slope scaling.
        assertEquals(4.0, store.activeRound.value!!.handicapDifferential, 1e-9)
    }

    @Test
    fun editedCourseSurvivesAReloadFromFirestore() {
        val course = CustomCourse(name = "Gannet Ridge", location = "Elmtown", holePars = List(18) { 4 })
        val uid = openCustomCourses(course)
        rule.onNodeWithText("Gannet Ridge").performClick()
        // Targets the text field that currently holds the name.
        rule.onNode(hasSetTextAction() and hasText("Gannet Ridge")).performTextReplacement("Gannet Ridge East")
        rule.clickInList("Save Course")
        rule.waitForText("Gannet Ridge East")
        rule.waitForIdle()
        // The start's profile check: local data cleared, then reloaded from Firestore.
        rule.runOnUiThread { rule.store.clearUserData(); rule.store.setUserId(uid) }
        // After setUserId the custom courses are fetched again.
        rule.waitUntil(5_000) { rule.store.customCourses.value.singleOrNull()?.name == "Gannet Ridge East" }
    }

    @Test
    fun deleteAsksThenRemovesTheCourse() {
        val course = CustomCourse(name = "Old Meadow", location = "Elmtown", holePars = List(18) { 4 })
        val uid = openCustomCourses(course)
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("This custom course will be permanently deleted.").assertExists()
        // Only the dialog's button carries the text Delete; the icon was found by its description.
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("No custom courses yet")
        assertTrue(rule.store.customCourses.value.isEmpty())
        rule.waitUntil(5_000) { firestoreDoc("users/$uid/customCourses", course.id) == null }
    }

    @Test
    fun submitForReviewUploadsTheCourse() {
        val course = CustomCourse(name = "New Ridge", location = "Elmtown", holePars = List(9) { 3 }, courseFormat = RoundFormat.FRONT9)
        val uid = openCustomCourses(course)
        rule.onNodeWithText("Submit for review").performClick()
        rule.waitForText("Submitted for review")
        assertTrue(rule.store.customCourses.value.single().submittedForReview)
        // The review document records the submitter's uid and a pending status.
        val review = firestoreDoc("coursesForReview", course.id)!!
        assertEquals(uid, review["submittedBy"])
        assertEquals("pending", review["status"])
        assertEquals(true, firestoreDoc("users/$uid/customCourses", course.id)!!["submittedForReview"])
    }
}
