/*
 * Builds one Friend for a friends listener: it derives the handicap from the friend's completed
 * 18-hole rounds, adds the Friend to a shared list, then decrements a shared counter on the main
 * thread and calls onUpdate with the list sorted by name once the counter reaches zero.
 */
package com.welviren.golfsimple.services

import com.google.firebase.firestore.DocumentSnapshot
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.HandicapIndex
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun addListenedFriend(
    friends:   CopyOnWriteArrayList<Friend>,
    entry:     ListenToFriendsEntry,
    friendDoc: DocumentSnapshot,
    manager:   FirebaseSyncManager,
    remaining: AtomicInteger,
    onUpdate:  (List<Friend>) -> Unit,
) {
    // A failed round fetch counts as having no rounds, which leaves the handicap null.
    val rounds = runCatching { manager.fetchRounds(entry.friendUserId) }.getOrDefault(emptyList<GolfRound>())
    val completed = rounds.filter { it.isCompleted && it.holesPlayed == 18 }
    val diffs = completed.map { it.handicapDifferential }
    // fetchRounds returns newest first, so take(20) keeps the 20 most recent qualifying
    // differentials; a result of 0.0 or below becomes null.
    val hi = if (diffs.isNotEmpty()) HandicapIndex.calculate(diffs.take(20)).takeIf { it > 0.0 } else null
    friends.add(
        Friend(
            id           = entry.friendUserId,
            name         = friendDoc.getString("name") ?: "",
            friendCode   = friendDoc.getString("friendCode") ?: "",
            city         = friendDoc.getString("city") ?: "",
            handicapIndex = hi,
            dateAdded    = entry.dateAdded,
            status       = entry.status,
            initiatedByMe = entry.initiatedByMe,
        )
    )
    // The decrement and any callback run on the main thread.
    withContext(Dispatchers.Main) {
        if (remaining.decrementAndGet() == 0) onUpdate(friends.sortedBy { it.name })
    }
}
