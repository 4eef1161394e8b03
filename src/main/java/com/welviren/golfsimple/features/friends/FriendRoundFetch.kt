/*
 * Wraps fetching one friend's rounds through the store's Firebase sync, keyed by that friend's id,
 * as a suspend call.
 */
package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.services.AppDataStore

class FriendRoundFetch(
    private val store: AppDataStore,
    private val friend: Friend
) {
    suspend operator fun invoke() =
        store.firebaseSync.fetchRounds(friend.id)
}
