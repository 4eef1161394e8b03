/*
 * Removes the current user's remote data and friend-list entries, deletes or signs out the
 * account, then clears local data and resets the dialog and progress flags.
 */
package com.welviren.golfsimple.features.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.services.FirebaseSyncManager

suspend fun deleteUserAccount(
    authManager: AuthenticationManager,
    store: AppDataStore,
    isDeleting: MutableState<Boolean>,
    context: Context,
    showDeleteDialog: MutableState<Boolean>
) {
    isDeleting.value = true
    val userId = authManager.user.value?.uid
    if (userId != null) {
        val syncManager = FirebaseSyncManager()
        // Failures are swallowed one step at a time, so later steps still run.
        runCatching { syncManager.removeUserFromAllFriendLists(userId) }
        runCatching { syncManager.deleteAllUserData(userId) }
    }
    // If the account can't be deleted, at least sign the user out.
    runCatching { authManager.deleteAccount(context) }
        .onFailure { runCatching { authManager.signOut(context) } }
    // Local data is cleared whether or not the remote steps succeeded.
    store.clearUserData()
    isDeleting.value = false
    showDeleteDialog.value = false
}
