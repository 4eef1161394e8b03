/*
 * Checks the History tab against rounds added through the store: the newest round is listed first,
 * a round opens its scorecard, and deleting a round updates the list, the handicap index and the
 * Firestore copies. The ordered rules create the account before MainActivity launches. The test
 * then reads the backend directly to confirm the delete synced.
 */
package com.welviren.golfsimple.features.history

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.firestore.FirebaseFirestore
import com.welviren.golfsimple.MainActivity
import com.welviren.golfsimple.TestAccount
import com.welviren.golfsimple.newAccount
import com.welviren.golfsimple.playRound
import com.welviren.golfsimple.store
import com.welviren.golfsimple.testCourse
import com.welviren.golfsimple.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class HistoryTabTest {
    /**
     * Set by the order-0 rule before the test body runs.
     */
    private lateinit var account: TestAccount

    // The account is made before the activity starts, so the app opens signed in as it.
    @get:Rule(order = 0)
    val signedIn = object : ExternalResource() { override fun before() { account = newAccount(name = "History Player") } }

    /**
     * Order 1, so the activity starts only after the account exists.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun roundsListNewestFirstOpenAndDelete() {
        rule.waitForText("History Player")
        val store = rule.store
        // First Course stops after hole 13: its back nine has four holes played.
        store.playRound(testCourse("H-1", "First Course"), holes = 13)
        // The short sleep keeps the two rounds from sharing a time, so newest-first order has
        // something to sort on.
        Thread.sleep(5)
        store.playRound(testCourse("H-2", "Second Course")) { 0 }
        // The store lists the newest round first, so this is Second Course.
        val second = store.rounds.value.first()

        rule.onNodeWithContentDescription("History").performClick()
        rule.waitForText("First Course")
        // Top of a node in root coordinates; a smaller y sits higher on screen.
        val y = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y("Second Course") < y("First Course"))

        rule.onNodeWithText("First Course").performClick()
        rule.waitForText("TOT")
        rule.onNodeWithText("OUT").assertExists()
        // IN counts par on the played holes 10-13 alone: 20 strokes on par 16.
        rule.onNodeWithText("+4").assertExists()
        rule.onNodeWithText("Delete").performClick()
        // Two nodes read Delete; keeping only the one inside a dialog clicks the confirmation.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Second Course")
        rule.onNodeWithText("First Course").assertDoesNotExist()

        // Only the 72 counts now: differential (72 − 70) × 113 / 125 = 1.808, less 2.0.
        assertEquals(second.handicapDifferential - 2.0, store.handicapIndex.value, 1e-9)
        val user = FirebaseFirestore.getInstance().collection("users").document(account.uid)
        // Polls until Second Course's document is the only one left in the rounds collection.
        rule.waitUntil(5_000) {
            runBlocking { user.collection("rounds").get().await().documents.map { it.id } } == listOf(second.id)
        }
        // The user document's handicapIndex matches the recomputed value in the store.
        assertEquals(store.handicapIndex.value, runBlocking { user.get().await().getDouble("handicapIndex") }!!, 1e-9)
    }
}
