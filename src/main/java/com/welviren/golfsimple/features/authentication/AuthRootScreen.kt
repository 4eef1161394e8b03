/*
 * Decides which screen a signed-in or signed-out user sees by combining the authentication flag
 * with a profile-check state. When the flag turns true, a coroutine looks up the user's profile
 * and sets profileState to Complete, NeedsSetup or Error, and the `when` block renders the
 * matching screen. The store is cleared and refilled with the fetched account's data before
 * Complete is reported. A saved active round is restored only if it belongs to that account. The
 * Retry button on the error screen reruns the check by bumping a counter key.
 */
package com.welviren.golfsimple.features.authentication

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.RootScreen
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.services.UserProfileManager
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import kotlinx.coroutines.delay

private const val TAG = "AuthRootScreen"

@Composable
fun AuthRootScreen(
    authManager: AuthenticationManager,
    store: AppDataStore
) {
    val isLoggedIn by authManager.isAuthenticated.collectAsState()
    // The initial value is read only on first composition; later login changes are handled by the
    // effect below, not by this initializer.
    var profileState by remember {
        mutableStateOf<ProfileState>(
            if (isLoggedIn) ProfileState.Checking else ProfileState.NeedsSetup
        )
    }

    // Keyed on the login flag, so each sign-in or sign-out cancels any running check and starts a
    // new one.
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) { profileState = ProfileState.NeedsSetup; return@LaunchedEffect }
        profileState = ProfileState.Checking
        checkProfile(authManager, store) { profileState = it }
    }

    // Kept outside the error branch so the retry effect survives leaving the error screen
    var retryKey by remember { mutableStateOf(0) }
    // The counter starts at 0, so nothing runs on first composition; each Retry raises it to 1, 2,
    // and so on, which relaunches the check.
    LaunchedEffect(retryKey) {
        if (retryKey > 0) checkProfile(authManager, store) { profileState = it }
    }

    when {
        // The login flag is tested first, so a signed-out user always sees the welcome screen,
        // whatever profileState holds.
        !isLoggedIn          -> WelcomeScreen(authManager = authManager)
        profileState == ProfileState.Complete   -> RootScreen(store = store, authManager = authManager)
        profileState == ProfileState.NeedsSetup -> ProfileSetupScreen(authManager, store) {
            profileState = ProfileState.Complete
        }
        profileState is ProfileState.Error ->
            ProfileLoadErrorScreen((profileState as ProfileState.Error).message) {
                profileState = ProfileState.Checking
                // Re-trigger the check with a new key
                retryKey++
            }
        else -> Surface(modifier = Modifier.fillMaxSize(), color = GDark) {}
    }
}

// Separate suspending function — handles its own awaiting, retry, and state transitions
private suspend fun checkProfile(
    authManager: AuthenticationManager,
    store: AppDataStore,
    onStateChange: (ProfileState) -> Unit
) {
    // The user can still be null just after the login flag flips, which is why a single delayed
    // second read follows.
    val user = authManager.user.value
    val uid  = user?.uid

    if (uid == null) {
        // Wait briefly and retry once
        Log.w(TAG, "checkProfile: uid null, retrying")
        // If the uid is still null after 300 ms, the user is sent to profile setup instead of
        // seeing an error.
        delay(300)
        val retryUid = authManager.user.value?.uid
        if (retryUid == null) {
            Log.w(TAG, "checkProfile: uid still null after retry — routing to NeedsSetup")
            onStateChange(ProfileState.NeedsSetup)
            return
        }

        return checkProfileForUid(retryUid, store, onStateChange)
    }

    checkProfileForUid(uid, store, onStateChange)
}

private suspend fun checkProfileForUid(
    uid: String,
    store: AppDataStore,
    onStateChange: (ProfileState) -> Unit
) {
    Log.d(TAG, "checkProfile: fetching profile for uid=$uid")
    // Set again here because a Retry-driven call does not go through the login effect, which is
    // what sets Checking there.
    onStateChange(ProfileState.Checking)

    // Peek at the saved round without committing it to the live store yet
    val (savedRound, savedRoundUserId) = store.peekSavedActiveRound()

    try {
        // A fresh manager is made on each call, and the result is read from its userProfile state
        // once fetchUserProfile returns.
        val manager = UserProfileManager()
        manager.fetchUserProfile(uid)
        val profile = manager.userProfile.value

        // A profile whose name is blank is treated the same as a missing one and goes to setup.
        if (profile != null && profile.name.isNotBlank()) {
            Log.d(TAG, "checkProfile: profile found name=${profile.name}")

            // Clear stale state from any previous account first, then apply new account data.
            store.clearUserData()
            // clearUserData runs first, so nothing left over from an earlier account stays mixed
            // with the new profile.
            store.updatePlayerFromProfile(profile)
            store.setUserId(uid)

            // A saved round is restored only if it belongs to this uid and is not completed. If it
            // was saved under "a" and the uid is "b", it is skipped.
            if (savedRoundUserId == uid && savedRound != null && !savedRound.isCompleted) {
                store.restoreActiveRound(savedRound)
            }

            onStateChange(ProfileState.Complete)
        } else {
            Log.d(TAG, "checkProfile: no profile document found — new user")
            // Wipe any stale account data and let profile setup populate it
            store.clearUserData()
            onStateChange(ProfileState.NeedsSetup)
        }
    } catch (e: Exception) {
        Log.e(TAG, "checkProfile: Firestore error — ${e.javaClass.simpleName}: ${e.message}")
        // Any exception from the peek-free part ends in the error screen. A null exception message
        // falls back to the fixed text.
        onStateChange(ProfileState.Error(e.message ?: "Failed to load profile"))
    }
}

@Composable
private fun ProfileLoadErrorScreen(message: String, onRetry: () -> Unit) {
    // Full-screen layout with a title, the error message and a full-width Retry button that calls
    // onRetry.
    Surface(modifier = Modifier.fillMaxSize(), color = GDark) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Could not load profile", color = GText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(message, color = GSubtext, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GGreen)
            ) { Text("Retry", fontWeight = FontWeight.Bold) }
        }
    }
}
