package com.welviren.golfsimple.features.authentication

import androidx.compose.runtime.MutableState
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.services.UserProfileManager

suspend fun profileSetupAction(
    authManager: AuthenticationManager,
    store: AppDataStore,
    profileManager: UserProfileManager,
    onProfileComplete: () -> Unit,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    playerName: MutableState<String>,
    city: MutableState<String>
) {
    isLoading.value = true
    error.value = null

    try {
        // Without a signed-in user no profile is created; the error below says so.
        val userId = authManager.user.value?.uid ?: error("Not signed in")
        // The code is generated first so it is saved with the new profile.
        val friendCode = store.firebaseSync.generateUniqueFriendCode(userId)

        // Create profile using the UserProfileManager
        profileManager.createUserProfile(
            userId = userId,
            name = playerName.value.trim(),
            city = city.value.trim(),
            friendCode = friendCode,
            email = authManager.user.value?.email
        )

        // Update local store with profile data
        val profile = profileManager.userProfile.value
        if (profile != null) {
            store.updatePlayerFromProfile(profile)
        } else {
            // No profile loaded: use the entered player name
            store.updatePlayerFromFirebase(playerName.value.trim())
        }
        // The user id is stored only after the local player data is updated.
        store.setUserId(userId)

        // Reached only when every step above succeeded; any exception sets the error instead.
        onProfileComplete()
    } catch (e: Exception) {
        error.value = e.message
    }

    isLoading.value = false
}
