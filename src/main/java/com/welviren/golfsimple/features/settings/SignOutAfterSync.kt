package com.welviren.golfsimple.features.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.AuthenticationManager

suspend fun signOutAfterSync(
    store: AppDataStore,
    isSyncing: MutableState<Boolean>,
    authManager: AuthenticationManager,
    context: Context
) {
    isSyncing.value = true
    // A failed sync keeps the local data and the sign-in, so unsynced rounds are not lost.
    if (runCatching { store.syncBeforeSignOut() }.isFailure) {
        isSyncing.value = false
        return
    }
    store.clearUserData()
    isSyncing.value = false
    // Runs after isSyncing is reset; a sign-out failure is ignored.
    runCatching { authManager.signOut(context) }
}
