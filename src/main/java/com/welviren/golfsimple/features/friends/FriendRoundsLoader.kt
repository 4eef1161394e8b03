/*
 * Loads a friend's rounds into Compose state while refreshing the user's own data. Because invoke
 * is a member extension on CoroutineScope, callers need both a loader and a scope in context.
 */
package com.welviren.golfsimple.features.friends

import androidx.compose.runtime.MutableState

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.services.AppDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class FriendRoundsLoader(
    private val store: AppDataStore,
    private val friend: Friend,
    private val friendRounds: MutableState<List<GolfRound>>
) {
    // Fetches the friend's rounds and refreshes own data in parallel
    suspend operator fun CoroutineScope.invoke() {
        val friendFetch = async { store.firebaseSync.fetchRounds(friend.id) }
        val myRefresh = async { store.refreshFromFirebase() }
        // The friend's rounds are published before waiting on the own-data refresh.
        friendRounds.value = friendFetch.await()
        // Makes invoke return only once the refresh finishes, rethrowing its failure here.
        myRefresh.await()
    }
}
