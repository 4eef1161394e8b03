/*
 * Drives the Friends tab end to end, switching the signed-in account between freshly made test
 * accounts so each test sees both sides of a friendship. openFriendsAs signs out, signs in and
 * opens the tab. The tests mix taps on the UI with direct calls on the app's store (requestFriend,
 * acceptFriendRequest, playRound), which set up state faster than the screens would. Firestore is
 * read directly where a test checks what reached the backend. The purchases set read from
 * BillingStandIn is shared by every test: one test adds the product id, and the @After hook
 * empties it again.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.MainActivity
import com.welviren.golfsimple.TestAccount
import com.welviren.golfsimple.billing.BillingStandIn
import com.welviren.golfsimple.newAccount
import com.welviren.golfsimple.playRound
import com.welviren.golfsimple.services.NearbyPlayerService
import com.welviren.golfsimple.services.SubscriptionManager
import com.welviren.golfsimple.signIn
import com.welviren.golfsimple.store
import com.welviren.golfsimple.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers fix a 393 by 851 dp screen at xxhdpi, so the nodes on screen and the need to
 * scroll are the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class FriendsTabTest {
    /**
     * Launches MainActivity for each test; rule.store and rule.waitForText are extensions imported
     * from the app's test package.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The billing stand-in's purchase records, which only a test may reach (by reflection).
    @Suppress("UNCHECKED_CAST")
    private val purchases = BillingStandIn::class.java.getDeclaredField("purchases")
        .apply { isAccessible = true }.get(BillingStandIn) as MutableSet<String>

    /**
     * The set belongs to the BillingStandIn object, so it outlives each activity. Without this
     * clear, the subscription added in subscriber_seesFriendsRoundItsDetailAndTheComparison would
     * also unlock the paywall for any test that runs after it.
     */
    @After
    fun unpaid() = purchases.clear()

    /** Signs the app in as [account] and opens its Friends tab. */
    private fun openFriendsAs(account: TestAccount) {
        // Signing out and waiting for idle gives the app a frame to react to the sign-out before
        // signIn switches accounts, so one account's friends are not shown under the next.
        FirebaseAuth.getInstance().signOut()
        rule.waitForIdle()
        signIn(account)
        // Requiring a click action picks the tab button over any non-clickable text that reads
        // Friends.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Friends") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Friends") and hasClickAction()).performClick()
        // This line only appears once the tab shows the new account, so waiting for it confirms
        // the switch finished before the test reads the store.
        rule.waitForText("Your friend code: ${account.friendCode}")
    }

    /** As the signed-in player, sends [to] a friend request through the store. */
    private fun requestFriend(to: TestAccount, name: String) {
        // Goes straight through the store on the UI thread and skips the add sheet's code lookup,
        // so setup does not depend on the sheet.
        rule.runOnUiThread { rule.store.addFriend(Friend(to.uid, name, to.friendCode, "")) }
        // Waits until the local list holds the new entry before the caller switches accounts.
        rule.waitUntil(10_000) { rule.store.friends.value.any { it.id == to.uid } }
    }

    /**
     * The tab's own "Add Friend" button is still in the tree while the sheet is open, so onLast
     * clicks the sheet's button, the later of the two nodes.
     */
    private fun addFriendSheet(code: String) {
        rule.onNode(hasText("Add Friend") and hasClickAction()).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onAllNodes(hasText("Add Friend") and hasClickAction()).onLast().performClick()
    }

    @Test
    fun addByCode_requestAcceptedThenBothListEachOther() {
        val bella = newAccount("Bella")
        val alex = newAccount("Alex")
        openFriendsAs(alex)
        addFriendSheet(bella.friendCode)
        rule.waitForText("Friend request sent to Bella")
        // Closing the sheet returns to the tab, where the request count is shown.
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitForText("Requests (1)")
        rule.onNodeWithText("Requests (1)").performClick()
        rule.onNodeWithText("Request sent").assertExists()

        openFriendsAs(bella)
        rule.waitForText("Requests (1)")
        // From Bella's side the only entry is Alex, with initiatedByMe false because he sent the
        // request.
        assertTrue(rule.store.friends.value.single().run { !initiatedByMe && name == "Alex" })
        rule.onNodeWithText("Requests (1)").performClick()
        rule.onNodeWithText("Accept").performClick()
        rule.waitForText("Friends (1)")
        rule.onNodeWithText("Friends (1)").performClick()
        rule.onNodeWithText("Alex").assertExists()

        // Reopening as Alex checks that the acceptance reached his list as well as Bella's.
        openFriendsAs(alex)
        rule.waitForText("Friends (1)")
        rule.onNodeWithText("Bella").assertExists()
    }

    @Test
    fun declineAndSwipeRemove_leaveBothListsEmpty() {
        val bella = newAccount("Bella")
        val alex = newAccount("Alex")
        openFriendsAs(alex)
        requestFriend(bella, "Bella")

        openFriendsAs(bella)
        rule.waitForText("Requests (1)")
        rule.onNodeWithText("Requests (1)").performClick()
        rule.onNodeWithText("Decline").performClick()
        rule.waitForText("Requests (0)")

        openFriendsAs(alex)
        // Alex's count also reads zero, so the decline removed his outgoing request too.
        rule.waitForText("Requests (0)")
        // A new request after the decline. This one is accepted through the store rather than the
        // Accept button.
        requestFriend(bella, "Bella")
        openFriendsAs(bella)
        rule.waitForText("Requests (1)")
        rule.runOnUiThread { rule.store.acceptFriendRequest(alex.uid) }
        rule.waitForText("Friends (1)")
        // A left swipe on Alex's row removes the friend.
        rule.onNodeWithText("Alex").performTouchInput { swipeLeft() }
        rule.waitForText("Friends (0)")

        openFriendsAs(alex)
        rule.waitForText("Friends (0)")
        // Alex is left with neither a friend nor a pending request.
        rule.onNodeWithText("Requests (0)").assertExists()
    }

    @Test
    fun addFriendSheet_showsWhyACodeCannotBeAdded() {
        val bella = newAccount("Bella")
        val alex = newAccount("Alex")
        openFriendsAs(alex)
        requestFriend(bella, "Bella")

        addFriendSheet("AB000")
        rule.waitForText("No player found with code AB000")
        // Clear empties the field first, because performTextInput adds to the text already there.
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(alex.friendCode)
        rule.onAllNodes(hasText("Add Friend") and hasClickAction()).onLast().performClick()
        rule.waitForText("You cannot add yourself as a friend")
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(bella.friendCode)
        rule.onAllNodes(hasText("Add Friend") and hasClickAction()).onLast().performClick()
        // Bella is still only a pending request from requestFriend above, yet she already counts
        // as added.
        rule.waitForText("This friend has already been added")
    }

    @Test
    fun nearbyPlayers_seeEachOtherAndAddSendsARequest() {
        val bella = newAccount("Bella")
        val alex = newAccount("Alex")
        openFriendsAs(alex)
        rule.onNode(hasText("Add Friend") and hasClickAction()).performClick()

        // This service runs outside the activity, so the test starts it and must stop it itself.
        val bellasPhone = NearbyPlayerService(ApplicationProvider.getApplicationContext())
        bellasPhone.start(bella.uid, "Bella", bella.friendCode, "Springfield", null)
        // Alex's sheet lists Bella, and Bella's peers list Alex, so discovery works in both
        // directions.
        rule.waitForText("Bella")
        rule.waitUntil(10_000) { bellasPhone.nearbyPeers.value.any { it.id == alex.uid } }

        // hasText matches the whole text here, so "Add Friend" does not match and only the row's
        // Add button is clicked.
        rule.onNode(hasText("Add") and hasClickAction()).performClick()
        // Polls Firestore until users/{bella}/friends/{alex} exists. runBlocking is needed because
        // waitUntil's condition is not a suspend block.
        rule.waitUntil(10_000) {
            runBlocking {
                Firebase.firestore.collection("users").document(bella.uid)
                    .collection("friends").document(alex.uid).get().await().exists()
            }
        }
        // Closing the sheet stops Alex's discovery, so Bella's phone loses him.
        rule.onNodeWithContentDescription("Close").performClick()
        // Settles the UI after the sheet closes, so the wait below only covers Bella's phone
        // dropping Alex from its peers.
        rule.waitForIdle()
        rule.waitUntil(10_000) { bellasPhone.nearbyPeers.value.none { it.id == alex.uid } }
        // Ends the service started above.
        bellasPhone.stop()
    }

    @Test
    fun paywall_restoreAndPurchaseStayUnpaid() {
        val bella = newAccount("Bella")
        val alex = newAccount("Alex")
        openFriendsAs(alex)
        requestFriend(bella, "Bella")
        openFriendsAs(bella)
        // Accepted through the store, so Alex sees one friend when he returns.
        rule.runOnUiThread { rule.store.acceptFriendRequest(alex.uid) }

        openFriendsAs(alex)
        rule.waitForText("Friends (1)")
        rule.onNodeWithContentDescription("Locked").assertExists()
        rule.onNodeWithText("Bella").performClick()
        rule.waitForText("Bella's Profile")
        rule.onNodeWithText("Restore Purchases").performScrollTo().performClick()
        // The purchases set is empty here, so after both attempts the profile header shows but
        // RECENT ROUNDS does not.
        rule.onNodeWithText("Subscribe from $4.99/year").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Bella's Profile").assertExists()
        rule.onNodeWithText("RECENT ROUNDS").assertDoesNotExist()
        rule.onNodeWithText("Not now").performScrollTo().performClick()
        rule.waitForText("Friends (1)")
    }

    @Test
    fun subscriber_seesFriendsRoundItsDetailAndTheComparison() {
        // Removed again by the @After hook.
        purchases += SubscriptionManager.PRODUCT_ID
        val bella = newAccount("Bella")
        val alex = newAccount("Alex")
        openFriendsAs(alex)
        requestFriend(bella, "Bella")
        // Alex plays par on every hole except one under on hole 10.
        rule.runOnUiThread { rule.store.playRound(overPar = { if (it == 10) -1 else 0 }) }
        // Waits until the round reaches Firebase before the account is switched.
        rule.waitUntil(10_000) { rule.store.rounds.value.singleOrNull()?.syncedToFirebase == true }
        openFriendsAs(bella)
        rule.runOnUiThread {
            rule.store.acceptFriendRequest(alex.uid)
            // Bella is one over on holes 1 to 4 and at par on the rest.
            rule.store.playRound(overPar = { if (it <= 4) 1 else 0 })
        }
        // singleOrNull only matches once the store holds Bella's round alone and it has synced.
        rule.waitUntil(10_000) { rule.store.rounds.value.singleOrNull()?.syncedToFirebase == true }

        openFriendsAs(alex)
        rule.waitForText("Friends (1)")
        rule.onNodeWithText("Bella").performClick()
        // Waits for the profile's scrollable content before scrolling within it.
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Par types, to par a round: Bella +1.0 on par 3s and par 5s, +2.0 on par 4s; Alex +0.0, -1.0, +0.0.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("PAR TYPE PERFORMANCE"))
        rule.onAllNodesWithText("+1.0").assertCountEquals(2)
        rule.onAllNodesWithText("+2.0").assertCountEquals(1)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("RECENT ROUNDS"))
        // Test Links is playRound's default course, so this opens Bella's round detail.
        rule.onAllNodes(hasText("Test Links") and hasClickAction()).onFirst().performClick()
        rule.onNode(hasText("Blue tees", substring = true)).assertExists()
        rule.onNodeWithText("Scoring Breakdown").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()

        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Compare Rounds"))
        rule.onNodeWithText("Compare Rounds").performClick()
        rule.waitForText("Comparative Scorecard")
        // Alex made par but a birdie on 10 (OUT even, IN one under), Bella bogeyed the first four holes.
        rule.onAllNodesWithText("WIN").assertCountEquals(5)
        // Five wins (holes 1 to 4 and 10) plus 13 ties cover all 18 holes.
        rule.onAllNodesWithText("TIE").assertCountEquals(13)
        rule.onNodeWithText("(E)").assertExists()
        rule.onNodeWithText("(-1)").assertExists()
    }
}
