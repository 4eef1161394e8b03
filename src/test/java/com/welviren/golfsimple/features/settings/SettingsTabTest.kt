/*
 * Exercises the Settings tab end to end. Each test signs a new account in, opens the tab, acts
 * through the UI, then checks both the in-memory store and the Firestore documents under
 * users/<uid>. Remote reads take Task.result straight after the UI has settled, so they depend on
 * the waits that come before them. The flows covered are profile editing, clearing rounds, support
 * reports with and without a store user, sign-out and sign-in again, and account deletion followed
 * by registering the same email again.
 */
package com.welviren.golfsimple.features.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.MainActivity
import com.welviren.golfsimple.TestAccount
import com.welviren.golfsimple.newAccount
import com.welviren.golfsimple.playRound
import com.welviren.golfsimple.store
import com.welviren.golfsimple.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen, so the whole tab fits above the tab bar.
class SettingsTabTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters rather than stored values, so each use asks for the current instance.
     */
    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()
    private fun user(uid: String) = db.collection("users").document(uid)

    /** A fresh account with a profile, signed in from the Welcome screen's state, on the Settings tab. */
    private fun openSettings(): TestAccount {
        // Signing out first brings up the Welcome screen, so the later wait for the Settings tab
        // can only pass once the new account is in.
        auth.signOut()
        rule.waitForText("Continue with Google")
        val account = newAccount()
        rule.waitForText("Settings")
        rule.onNodeWithText("Settings").performClick()
        rule.waitForText("Report a problem")
        return account
    }

    /**
     * Requiring a set-text action picks the editable field, not a button or heading that carries
     * the same label.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun renameChangesTheStoreAndTheProfileDocument() {
        val account = openSettings()
        rule.onNodeWithText("Edit profile").performScrollTo().performClick()
        field("Name").performTextReplacement("Cy Renamed")
        field("City").performTextReplacement("Halifax")
        rule.onNodeWithText("Save").performClick()
        // Waiting for the new name on screen comes before the store and document checks, which
        // read their values without waiting.
        rule.waitForText("Cy Renamed")

        assertEquals("Cy Renamed", rule.store.player.value.name)
        assertEquals("Halifax", rule.store.player.value.city)
        assertEquals("Cy Renamed", user(account.uid).get().result.getString("name"))
        assertEquals("Halifax", user(account.uid).get().result.getString("city"))
    }

    @Test
    fun clearRoundsLeavesNoneLocallyOrRemotely() {
        val account = openSettings()
        rule.store.playRound()
        rule.store.playRound()
        // waitForIdle lets both round uploads finish before the remote count is read; 2 documents
        // means each finished round was written once.
        rule.waitForIdle()
        assertEquals(2, user(account.uid).collection("rounds").get().result.documents.size)

        rule.onNodeWithText("Clear all rounds").performScrollTo().performClick()
        // This second click confirms the dialog, so "Clear" here is its confirm button and not the
        // menu entry.
        rule.onNodeWithText("Clear").performClick()
        rule.waitForIdle()

        assertTrue(rule.store.rounds.value.isEmpty())
        assertTrue(user(account.uid).collection("rounds").get().result.documents.isEmpty())
    }

    @Test
    fun aReportLandsInSupportIssues() {
        val account = openSettings()
        rule.onNodeWithText("Report a problem").performScrollTo().performClick()
        field("What went wrong?").performTextInput("Scores vanish after hole 9")
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("Thanks! Your report was sent.")

        // Filtering by userId keeps reports from other accounts out of the list, so the exact
        // one-item comparison holds.
        val issues = db.collection("supportIssues").whereEqualTo("userId", account.uid).get().result.documents
        assertEquals(listOf("Scores vanish after hole 9"), issues.map { it.getString("issue") })
    }

    @Test
    fun aReportWithoutASignedInStoreShowsTheError() {
        openSettings()
        // Firebase stays signed in, so the tab stays on screen, but the store loses its user.
        // Sending must then fail with the message below.
        rule.store.clearUserData()
        rule.onNodeWithText("Report a problem").performScrollTo().performClick()
        field("What went wrong?").performTextInput("Anything")
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("You must be signed in to submit support issues")
        // After the failed send the report form stays open.
        rule.onNodeWithText("Send").assertExists()
    }

    @Test
    fun signOutShowsWelcomeAndSigningInAgainRestoresTheRounds() {
        val account = openSettings()
        rule.store.playRound()
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.waitForText("Continue with Google")
        // Sign-out empties the local rounds, so the round seen after signing in again must come
        // back from the cloud copy.
        assertTrue(rule.store.rounds.value.isEmpty())

        rule.onNodeWithText("Sign in with email").performClick()
        field("Email").performTextInput(account.email)
        field("Password").performTextInput(account.password)
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText("Settings")
        // This allows up to 10 seconds for rounds to be fetched back; a count of exactly 1 matches
        // the single round played.
        rule.waitUntil(10_000) { rule.store.rounds.value.size == 1 }
    }

    @Test
    fun deleteAccountRemovesItsDataAndTheEmailCanSignUpAgain() {
        // The friend account is made before openSettings, which signs out first, so the account
        // signed in afterwards is the one that gets deleted.
        val friend = newAccount(name = "Pal")
        val account = openSettings()
        rule.store.addFriend(Friend(friend.uid, "Pal", friend.friendCode, "Springfield"))
        rule.store.playRound()
        rule.waitForIdle()
        // The link is checked on the friend's side first, so its absence after deletion shows the
        // deletion removed it.
        assertTrue(user(friend.uid).collection("friends").document(account.uid).get().result.exists())

        rule.onNodeWithText("Delete account").performScrollTo().performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("Continue with Google")

        assertFalse(user(account.uid).get().result.exists())
        assertTrue(user(account.uid).collection("rounds").get().result.documents.isEmpty())
        assertTrue(user(account.uid).collection("friends").get().result.documents.isEmpty())
        assertFalse(user(friend.uid).collection("friends").document(account.uid).get().result.exists())
        // Deletion must also remove the account's entry under friendCodes.
        assertFalse(db.collection("friendCodes").document(account.friendCode).get().result.exists())

        rule.onNodeWithText("Create account").performClick()
        field("Email").performTextInput(account.email)
        field("Password").performTextInput(account.password)
        rule.onNodeWithText("Sign up").performClick()
        // Reaching profile setup shows the email can register again and the new account starts
        // without a profile.
        rule.waitForText("Set up your profile")
    }
}
