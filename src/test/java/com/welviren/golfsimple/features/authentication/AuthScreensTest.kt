/*
 * Drives MainActivity's sign-in and profile setup screens under Robolectric, then checks the
 * results in FirebaseAuth, Firestore and the activity's AppDataStore. Before each test the app is
 * signed out and back on the sign-in screen. emailDialog fills and submits the e-mail form, and
 * waitForText waits up to ten seconds for work that finishes asynchronously. One test calls
 * profileSetupAction directly, with plain mutable states in place of the screen's.
 */
package com.welviren.golfsimple.features.authentication

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.welviren.golfsimple.MainActivity
import com.welviren.golfsimple.newAccount
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.services.UserProfileManager
import com.welviren.golfsimple.store
import com.welviren.golfsimple.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so each use fetches the instance again rather than holding one.
     */
    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Signing out and waiting for the Google button puts every test on the sign-in screen,
     * whatever the previous test left signed in.
     */
    @Before
    fun signedOut() {
        auth.signOut()
        rule.waitForText("Continue with Google")
    }

    /**
     * open is the text of the button that opens the dialog and confirm is the text of its submit
     * button; the fields are found by their "Email" and "Password" labels.
     */
    private fun emailDialog(open: String, email: String, password: String, confirm: String) {
        rule.onNodeWithText(open).performClick()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText(confirm).performClick()
    }

    @Test
    fun signUpThenProfileSetupShowsTheTabs() {
        // Accounts outlive each test in this JVM, so nanoTime keeps the sign-up e-mail unused.
        emailDialog("Create account", "new-${System.nanoTime()}@example.com", "secret123", "Sign up")
        rule.waitForText("Set up your profile")
        rule.onNodeWithText("Name").performTextInput("Ann Example")
        rule.onNodeWithText("City").performTextInput("Ottawa")
        rule.onNodeWithText("Continue").performClick()
        rule.waitForText("Settings")

        // The profile is stored under users/uid, its friend code is reserved in friendCodes
        // pointing back to the uid, and the store's player holds the same code.
        val uid = auth.currentUser!!.uid
        val profile = db.collection("users").document(uid).get().result
        assertEquals("Ann Example", profile.getString("name"))
        assertEquals("Ottawa", profile.getString("city"))
        val code = profile.getString("friendCode")!!
        assertEquals(uid, db.collection("friendCodes").document(code).get().result.getString("userId"))
        assertEquals(code, rule.store.player.value.friendCode)
    }

    @Test
    fun profileSetupWithNoSignedInUserStopsLoadingAndSaysWhy() {
        // No user is signed in, and the success callback is fail(), so any call to it fails the
        // test; loading must end cleared with the error "Not signed in".
        val isLoading = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        runBlocking {
            profileSetupAction(AuthenticationManager(), rule.store, UserProfileManager(), { fail() },
                isLoading, error, mutableStateOf("Ann Example"), mutableStateOf("Ottawa"))
        }
        assertFalse(isLoading.value)
        assertEquals("Not signed in", error.value)
    }

    @Test
    fun signInWithAProfileGoesStraightToTheTabs() {
        // newAccount leaves the new account signed in, so the test signs out and waits for the
        // sign-in screen again.
        val account = newAccount(name = "Bo Existing")
        auth.signOut()
        rule.waitForText("Continue with Google")

        emailDialog("Sign in with email", account.email, account.password, "Sign in")
        rule.waitForText("Settings")
        assertEquals("Bo Existing", rule.store.player.value.name)
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndStays() {
        val account = newAccount()
        auth.signOut()
        rule.waitForText("Continue with Google")

        // A failed sign-in keeps the dialog open (its "Sign in" button is still shown) and leaves
        // no current user.
        emailDialog("Sign in with email", account.email, "wrong-password", "Sign in")
        rule.waitForText("The password is invalid or the user does not have a password.")
        rule.onNodeWithText("Sign in").assertIsDisplayed()
        assertNull(auth.currentUser)
    }

    @Test
    fun googleSignInWithAPickedAccountGoesToProfileSetup() {
        // The Google button starts a picker activity for a result; Robolectric's shadow captures
        // that intent, and the test answers RESULT_OK with an e-mail as though an account had been
        // picked.
        rule.onNodeWithText("Continue with Google").performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult.intent
        val email = "golfer-${System.nanoTime()}@gmail.example"
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, email))

        rule.waitForText("Set up your profile")
        assertEquals(email, auth.currentUser!!.email)
    }
}
