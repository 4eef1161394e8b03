/*
 * Reads and writes one golfer's Firestore data: profile fields, rounds, custom courses, two-sided
 * friend links, support issues and course submissions, mostly as suspend calls that await each
 * task in turn. Rounds and courses are turned into maps by buildRoundData and buildCourseData and
 * read back by parseRound and parseCourse, so each pair must agree on field names and value types.
 * performFullSync pushes the local lists first, then refetches both collections and merges them by
 * id, with local copies winning. listenToFriends turns the friend-link subcollection into Friend
 * objects by fetching each friend's profile in parallel. The only state the class keeps is the
 * Firestore instance.
 */
package com.welviren.golfsimple.services

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.welviren.golfsimple.CustomCourse
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.FriendStatus
import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.HoleScore
import com.welviren.golfsimple.OtherPlayer
import com.welviren.golfsimple.RoundFormat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Log tag for the warnings written when the friends listener or a parse step fails.
 */
private const val TAG = "FirebaseSyncManager"

/**
 * FirebaseSyncManager
 *
 * Firestore layout:
 *   /users/{userId}                          ← user profile
 *   /users/{userId}/rounds/{roundId}          ← saved golf rounds
 *   /users/{userId}/customCourses/{courseId}  ← user's custom course library
 *   /users/{userId}/friends/{friendId}        ← friend relationships
 *   /friendCodes/{code}                       ← global friend-code registry
 *   /coursesForReview/{courseId}              ← course submissions for admin review
 *
 * Uses the KTX suspend extensions (`await()`) throughout.
 */
class FirebaseSyncManager {

    /**
     * Default Firestore instance; every read and write in this class goes through it.
     */
    private val db = Firebase.firestore

    // ── User profile ─────────────────────────────────────────────────────────

    suspend fun updateUserName(name: String, city: String, userId: String) {
        // update(), unlike set(), needs the user document to exist already and fails otherwise;
        // only the named fields change, and updatedAt takes the server's clock rather than the
        // device's.
        db.collection("users").document(userId).update(
            mapOf("name" to name, "city" to city, "updatedAt" to FieldValue.serverTimestamp())
        ).await()
    }

    /**
     * listenToFriends treats a missing or 0.0 handicapIndex written here as needing recalculation
     * from the friend's rounds.
     */
    suspend fun updateHandicapIndex(handicapIndex: Double, userId: String) {
        db.collection("users").document(userId).update(
            mapOf("handicapIndex" to handicapIndex, "updatedAt" to FieldValue.serverTimestamp())
        ).await()
    }

    suspend fun fetchUserName(userId: String): String? {
        val doc = db.collection("users").document(userId).get().await()
        // Returns null both for a missing user document and for one whose name field is absent or
        // not a string.
        return if (doc.exists()) doc.getString("name") else null
    }

    // ── Rounds ───────────────────────────────────────────────────────────────

    /** Fetch all rounds from the user's subcollection, newest first. */
    suspend fun fetchRounds(userId: String): List<GolfRound> {
        // Firestore leaves documents without a date field out of a query ordered on that field, so
        // such rounds are not returned here.
        val snapshot = db.collection("users").document(userId)
            .collection("rounds")
            .orderBy("date", Query.Direction.DESCENDING)
            .get()
            .await()
        // Documents that parseRound rejects are dropped, so one bad round does not fail the whole
        // fetch.
        return snapshot.documents.mapNotNull { doc ->
            doc.data?.let { parseRound(it) }
        }
    }

    /**
     * set() replaces the whole document at round.id, so fields not produced by buildRoundData are
     * removed and saving the same round twice simply overwrites it.
     */
    suspend fun saveRound(round: GolfRound, userId: String) {
        db.collection("users").document(userId)
            .collection("rounds").document(round.id)
            .set(buildRoundData(round))
            .await()
    }

    /** Save a round to each friend's subcollection from their perspective.
     *  IMPORTANT: Always silently ignores errors so it never breaks the caller.
     */
    suspend fun saveRoundToFriends(round: GolfRound, currentUserId: String) {
        // A failed or missing name lookup falls back to an empty name instead of stopping the
        // share.
        val currentUserName = try { fetchUserName(currentUserId) ?: "" } catch (_: Exception) { "" }
        // Only players flagged as friends get a copy; flagged players without a userId are skipped
        // in the loop.
        val friendsInRound = round.otherPlayers.filter { it.isFriend }
        if (friendsInRound.isEmpty()) return

        for (friendPlayer in friendsInRound) {
            val friendUserId = friendPlayer.userId ?: continue

            // The friend's copy keeps each hole's par and layout but takes the friend's strokes by
            // hole index. Putts, fairway, GIR and penalty strokes are cleared because they were
            // recorded for the current user. Friend scores [5, 4] on a 3-hole round leave hole 3
            // strokes null.
            val friendScores = round.scores.mapIndexed { i, hs ->
                hs.copy(
                    strokes = friendPlayer.scores.getOrNull(i),
                    putts = null,
                    fairwayHit = null,
                    girHit = null,
                    penaltyStrokes = 0
                )
            }
            // The current user appears in the friend's copy as an other player whose scores are
            // their own strokes per hole, with nulls kept for holes not yet played.
            val currentUserAsOther = OtherPlayer(
                name = currentUserName,
                userId = currentUserId,
                scores = round.scores.map { it.strokes }
            )
            // The current user goes first, followed by every other player except this friend, so
            // the friend does not see themself in the list.
            val newOtherPlayers = listOf(currentUserAsOther) +
                round.otherPlayers.filter { it.id != friendPlayer.id }
            // The copy keeps the round's id, so it lands at the same round id in the friend's
            // collection and sharing again overwrites the earlier copy.
            val adjustedRound = round.copy(scores = friendScores, otherPlayers = newOtherPlayers)

            try {
                saveRound(adjustedRound, friendUserId)
            } catch (_: Exception) {
                // Silently ignore — friend sharing is best-effort
            }
        }
    }

    /**
     * Deleting an id that does not exist still succeeds in Firestore, so this can be called for a
     * round that was never uploaded.
     */
    suspend fun deleteRound(roundId: String, userId: String) {
        db.collection("users").document(userId)
            .collection("rounds").document(roundId)
            .delete()
            .await()
    }

    suspend fun syncAllRounds(rounds: List<GolfRound>, userId: String) {
        if (rounds.isEmpty()) return
        // Firestore caps a write batch at 500 operations, so rounds are written in chunks; 1,200
        // rounds make three commits of 500, 500 and 200.
        rounds.chunked(500).forEach { chunk ->
            val batch = db.batch()
            chunk.forEach { round ->
                val ref = db.collection("users").document(userId)
                    .collection("rounds").document(round.id)
                batch.set(ref, buildRoundData(round))
            }
            // Each chunk commits atomically and in turn; if one commit fails, the exception ends
            // the loop and the chunks already committed stay written.
            batch.commit().await()
        }
    }

    /** Delete every round belonging to a user — used by account deletion. */
    suspend fun deleteAllRounds(userId: String) {
        // A plain get() reads every round document, including those without a date that
        // fetchRounds cannot see.
        val snapshot = db.collection("users").document(userId)
            .collection("rounds").get().await()
        if (snapshot.documents.isEmpty()) return
        // Same 500-operation limit per batch as in syncAllRounds.
        snapshot.documents.chunked(500).forEach { chunk ->
            val batch = db.batch()
            chunk.forEach { doc -> batch.delete(doc.reference) }
            batch.commit().await()
        }
    }

    // ── Custom Courses ────────────────────────────────────────────────────────

    suspend fun fetchCustomCourses(userId: String): List<CustomCourse> {
        // As with rounds, courses without a dateCreated field are left out of this ordered query.
        val snapshot = db.collection("users").document(userId)
            .collection("customCourses")
            .orderBy("dateCreated", Query.Direction.ASCENDING)
            .get()
            .await()
        return snapshot.documents.mapNotNull { doc ->
            doc.data?.let { parseCourse(it) }
        }
    }

    suspend fun saveCustomCourse(course: CustomCourse, userId: String) {
        db.collection("users").document(userId)
            .collection("customCourses").document(course.id)
            .set(buildCourseData(course))
            .await()
    }

    suspend fun syncAllCustomCourses(courses: List<CustomCourse>, userId: String) {
        if (courses.isEmpty()) return
        // All courses go into a single batch, so they are written all-or-nothing in one commit.
        val batch = db.batch()
        courses.forEach { course ->
            val ref = db.collection("users").document(userId)
                .collection("customCourses").document(course.id)
            batch.set(ref, buildCourseData(course))
        }
        batch.commit().await()
    }

    suspend fun deleteCustomCourse(courseId: String, userId: String) {
        db.collection("users").document(userId)
            .collection("customCourses").document(courseId)
            .delete()
            .await()
    }

    /**
     * Copies the course, with its derived par totals, into the shared review collection under the
     * same id and marked pending, then flags the user's own copy. The two writes are separate: if
     * the second fails, the review entry stays while the user's course still reads
     * submittedForReview as false.
     */
    suspend fun submitCourseForReview(
        course: CustomCourse,
        userId: String,
        userEmail: String?,
    ) {
        // dateSubmitted uses the server's clock, while dateCreated keeps the course's own creation
        // time converted to a Timestamp.
        val data = mapOf(
            "id" to course.id,
            "name" to course.name,
            "location" to course.location,
            "holePars" to course.holePars,
            "courseFormat" to course.courseFormat.label,
            "totalPar" to course.totalPar,
            "frontNinePar" to course.frontNinePar,
            "backNinePar" to course.backNinePar,
            "submittedBy" to userId,
            "submitterEmail" to (userEmail ?: ""),
            "dateSubmitted" to FieldValue.serverTimestamp(),
            "dateCreated" to millisToTimestamp(course.dateCreated),
            "status" to "pending",
            "reviewNotes" to "",
        )
        // set() replaces any earlier submission of the same course, so submitting again resets
        // status to pending and clears reviewNotes.
        db.collection("coursesForReview").document(course.id).set(data).await()
        // update() needs the course document to exist in the user's library, so a course that was
        // never saved makes this step fail after the review entry is already written.
        db.collection("users").document(userId)
            .collection("customCourses").document(course.id)
            .update(mapOf("submittedForReview" to true, "dateSubmitted" to FieldValue.serverTimestamp()))
            .await()
    }

    // ── Full sync (merge local + cloud) ───────────────────────────────────────

    /** Pushes local data to Firestore then merges cloud-side rounds/courses missing locally. */
    suspend fun performFullSync(
        localCourses: List<CustomCourse>,
        localRounds: List<GolfRound>,
        userId: String,
    ): SyncResult {
        // Local data is pushed before the fetches, so the cloud lists already contain it; the
        // merge then only adds cloud items whose ids are missing locally.
        syncAllCustomCourses(localCourses, userId)
        syncAllRounds(localRounds, userId)
        val cloudCourses = fetchCustomCourses(userId)
        val cloudRounds = fetchRounds(userId)
        // An exception from any of the four steps above propagates, and no SyncResult is built.
        return SyncResult(
            mergedCourses = mergeCourses(localCourses, cloudCourses),
            mergedRounds = mergeRounds(localRounds, cloudRounds),
        )
    }

    // ── Friends ───────────────────────────────────────────────────────────────

    /**
     * Set up a real-time listener on the user's friends subcollection.
     * Fetches full user profiles for each friend including handicap data.
     * Returns an opaque ListenerRegistration to remove the listener.
     */
    fun listenToFriends(
        userId: String,
        onUpdate: (List<Friend>) -> Unit,
    ): ListenerRegistration {
        // Counts snapshots and removal; a snapshot's fetches call back only while it is the latest.
        val latest = AtomicInteger()
        // Firestore calls this listener once with the current friend links and again after each
        // change, until the registration is removed.
        val reg = db.collection("users").document(userId)
            .collection("friends")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // An error is only logged and onUpdate is not called, so the caller keeps
                    // whatever list it last received.
                    Log.w(TAG, "listenToFriends: ${error.message}")
                    return@addSnapshotListener
                }
                // The number is taken before the empty checks, so an empty snapshot also outdates
                // earlier fetches: if snapshot 1 has two pending profile reads and snapshot 2
                // arrives empty, latest becomes 2, an empty list is sent, and snapshot 1's reads
                // later compare 1 against 2 and stay silent.
                val snapshotNumber = latest.incrementAndGet()

                val docs = snapshot?.documents
                // A null snapshot is handled like one with no documents.
                if (docs.isNullOrEmpty()) {
                    onUpdate(emptyList())
                    return@addSnapshotListener
                }

                // Holds only what the link document gives; name, code, city and handicap come from
                // the profile fetched below.
                data class Entry(
                    val friendUserId: String,
                    val status: FriendStatus,
                    val initiatedByMe: Boolean,
                    val dateAdded: Long,
                )

                // Link documents without a string friendUserId are skipped and do not count toward
                // remaining.
                val entries = docs.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    val friendUserId =
                        data["friendUserId"] as? String ?: return@mapNotNull null

                    /**
                     * A missing status counts as accepted, and any value other than the pending
                     * one also maps to ACCEPTED.
                     */
                    val statusStr = data["status"] as? String ?: "accepted"
                    val status =
                        if (statusStr == FriendStatus.PENDING.value) FriendStatus.PENDING else FriendStatus.ACCEPTED
                    val initiatedByMe = data["initiatedByMe"] as? Boolean ?: false

                    /**
                     * Anything other than a Timestamp, including a missing field, falls back to
                     * the current time, so such a friend's dateAdded can differ between snapshots.
                     */
                    val dateAdded = when (val t = data["dateAdded"]) {
                        is Timestamp -> t.toDate().time
                        else -> System.currentTimeMillis()
                    }
                    Entry(friendUserId, status, initiatedByMe, dateAdded)
                }

                // Every document was unusable; without this early call, remaining would start at
                // zero, nothing would reach zero, and no callback would fire.
                if (entries.isEmpty()) {
                    onUpdate(emptyList())
                    return@addSnapshotListener
                }

                // Fetch all friend profiles in parallel then call back once all resolve
                val fetchedFriends = CopyOnWriteArrayList<Friend>()
                // Starts at the number of parsed friend entries. Every branch (usable profile,
                // recalculation, missing profile, failed fetch) decrements it exactly once, so
                // onUpdate fires once per snapshot, when the last fetch settles, unless a newer
                // snapshot or the removal came first. Missing or failed profiles are left out. For
                // example, three friends with one absent profile call back with two.
                val remaining = AtomicInteger(entries.size)

                // Task listeners added without an executor run on the main thread, but the
                // recalculation branch settles on an IO thread, so the list and counter are shared
                // across threads.
                for (entry in entries) {
                    db.collection("users").document(entry.friendUserId).get()
                        .addOnSuccessListener { userDoc ->
                            if (userDoc.exists()) {
                                // getDouble gives null when the profile has no handicapIndex
                                // field.
                                val profileHcp = userDoc.getDouble("handicapIndex")

                                val needsRecalc =
                                    profileHcp == null || profileHcp == 0.0

                                if (!needsRecalc) {
                                    fetchedFriends.add(
                                        Friend(
                                            id = entry.friendUserId,
                                            name = userDoc.getString("name") ?: "",
                                            friendCode = userDoc.getString("friendCode") ?: "",
                                            city = userDoc.getString("city") ?: "",
                                            handicapIndex = profileHcp,
                                            dateAdded = entry.dateAdded,
                                            status = entry.status,
                                            initiatedByMe = entry.initiatedByMe
                                        )
                                    )
                                    // Only the last fetch to settle for the newest snapshot calls
                                    // back; sortedBy is stable, so pending friends come first and
                                    // the rest keep the order in which their fetches finished.
                                    if (remaining.decrementAndGet() == 0 && snapshotNumber == latest.get()) {
                                        onUpdate(fetchedFriends.sortedBy { if (it.status == FriendStatus.PENDING) 0 else 1 })
                                    }
                                } else {
                                    // Profile handicap missing/zero — recalculate from rounds.
                                    CoroutineScope(Dispatchers.IO).launch {
                                        // The fallback is the plain mean of the differentials of
                                        // all fetched rounds, completed or not: differentials 10.0
                                        // and 14.0 give 12.0. With no rounds or a failed fetch it
                                        // stays null and the profile's own value (null or 0.0) is
                                        // used.
                                        val recalculatedHcp = try {
                                            fetchRounds(entry.friendUserId)
                                                .map { it.handicapDifferential }
                                                .takeIf { it.isNotEmpty() }
                                                ?.average()
                                        } catch (_: Exception) {
                                            null
                                        }
                                        fetchedFriends.add(
                                            Friend(
                                                id = entry.friendUserId,
                                                name = userDoc.getString("name") ?: "",
                                                friendCode = userDoc.getString("friendCode") ?: "",
                                                city = userDoc.getString("city") ?: "",
                                                handicapIndex = recalculatedHcp ?: profileHcp,
                                                dateAdded = entry.dateAdded,
                                                status = entry.status,
                                                initiatedByMe = entry.initiatedByMe
                                            )
                                        )
                                        // In this branch onUpdate runs on an IO worker thread, not
                                        // on the main thread as in the other branches.
                                        if (remaining.decrementAndGet() == 0 && snapshotNumber == latest.get()) {
                                            onUpdate(fetchedFriends.sortedBy { if (it.status == FriendStatus.PENDING) 0 else 1 })
                                        }
                                    }
                                }
                            } else {
                                // A missing profile leaves that friend out of the list but still
                                // counts as settled.
                                if (remaining.decrementAndGet() == 0 && snapshotNumber == latest.get()) {
                                    onUpdate(fetchedFriends.sortedBy { if (it.status == FriendStatus.PENDING) 0 else 1 })
                                }
                            }
                        }
                        .addOnFailureListener {
                            // A failed profile read is handled like a missing profile: no Friend
                            // is added, but the counter still goes down.
                            if (remaining.decrementAndGet() == 0 && snapshotNumber == latest.get()) {
                                onUpdate(fetchedFriends.sortedBy { if (it.status == FriendStatus.PENDING) 0 else 1 })
                            }
                        }
                }
            }
        // Both steps matter: detaching alone stops new snapshots but not callbacks from profile
        // fetches already in flight, which the bump to latest silences.
        return object : ListenerRegistration {
            override fun remove() {
                latest.incrementAndGet()
                reg.remove()
            }
        }
    }

    /**
     * Writes both sides as pending, with initiatedByMe true on the caller's link and false on the
     * friend's. set() replaces existing links, so re-adding an accepted friend resets both sides
     * to pending; if the second write fails, the first stays.
     */
    suspend fun addFriend(friend: Friend, userId: String) {
        db.collection("users").document(userId)
            .collection("friends").document(friend.id)
            .set(
                mapOf(
                    "friendUserId" to friend.id,
                    "status" to FriendStatus.PENDING.value,
                    "initiatedByMe" to true,
                    "dateAdded" to FieldValue.serverTimestamp(),
                )
            )
            .await()

        db.collection("users").document(friend.id)
            .collection("friends").document(userId)
            .set(
                mapOf(
                    "friendUserId" to userId,
                    "status" to FriendStatus.PENDING.value,
                    "initiatedByMe" to false,
                    "dateAdded" to FieldValue.serverTimestamp(),
                )
            )
            .await()
    }

    /**
     * Deletes the link on both sides, the caller's first; if the second delete fails, a one-sided
     * link remains.
     */
    suspend fun removeFriend(friendId: String, userId: String) {
        db.collection("users").document(userId)
            .collection("friends").document(friendId)
            .delete()
            .await()

        db.collection("users").document(friendId)
            .collection("friends").document(userId)
            .delete()
            .await()
    }

    /**
     * Gives both sides the new status, creating whichever link is missing with initiatedByMe set
     * so that the friend counts as the initiator.
     */
    suspend fun updateFriendStatus(
        friendId: String,
        status: FriendStatus,
        userId: String,
    ) {
        val myRef = db.collection("users").document(userId)
            .collection("friends").document(friendId)
        val theirRef = db.collection("users").document(friendId)
            .collection("friends").document(userId)

        // Each side is read before it is written: an existing link only has its status changed,
        // keeping initiatedByMe and dateAdded.
        val myDoc = myRef.get().await()
        if (!myDoc.exists()) {
            myRef.set(
                mapOf(
                    "friendUserId" to friendId,
                    "status" to status.value,
                    "initiatedByMe" to false,
                    "dateAdded" to FieldValue.serverTimestamp(),
                )
            ).await()
        } else {
            myRef.update("status", status.value).await()
        }

        val theirDoc = theirRef.get().await()
        if (theirDoc.exists()) {
            theirRef.update("status", status.value).await()
        } else {
            theirRef.set(
                mapOf(
                    "friendUserId" to userId,
                    "status" to status.value,
                    "initiatedByMe" to true,
                    "dateAdded" to FieldValue.serverTimestamp(),
                )
            ).await()
        }
    }

    /**
     * Matches the friendCode field on profiles and takes at most one document; no match returns
     * null, while a match on the caller's own id throws instead.
     */
    suspend fun searchUserByFriendCode(friendCode: String, currentUserId: String): Friend? {
        val snapshot = db.collection("users")
            .whereEqualTo("friendCode", friendCode)
            .limit(1)
            .get()
            .await()

        val userDoc = snapshot.documents.firstOrNull() ?: return null

        if (userDoc.id == currentUserId) {
            throw Exception("You cannot add yourself as a friend")
        }

        // Returns a pending, self-initiated Friend built from the profile, with the searched code
        // copied in as given.
        return Friend(
            id = userDoc.id,
            name = userDoc.getString("name") ?: "",
            friendCode = friendCode,
            city = userDoc.getString("city") ?: "",
            handicapIndex = userDoc.getDouble("handicapIndex"),
            status = FriendStatus.PENDING,
            initiatedByMe = true,
        )
    }

    // ── Support ───────────────────────────────────────────────────────────────

    suspend fun submitSupportIssue(
        userId: String,
        userEmail: String?,
        userName: String,
        issue: String,
    ) {
        // add() creates a document with a generated id, so every call files a new issue, even for
        // identical text.
        db.collection("supportIssues").add(
            mapOf(
                "userId" to userId,
                "userEmail" to (userEmail ?: ""),
                "userName" to userName,
                "issue" to issue,
                "dateSubmitted" to FieldValue.serverTimestamp(),
                "status" to "open",
                "platform" to "Android",
            )
        ).await()
    }

    // ── Account Deletion ──────────────────────────────────────────────────────

    /** Remove this user's document from every other user's friend list. */
    suspend fun removeUserFromAllFriendLists(userId: String) {
        // Finds the other users through this user's own friend links, so it only works while that
        // subcollection still exists.
        val friendsSnapshot = db.collection("users").document(userId)
            .collection("friends").get().await()

        for (doc in friendsSnapshot.documents) {
            val friendId = doc.getString("friendUserId") ?: continue
            // Each friend's copy is deleted on its own, so one failure does not stop the rest.
            try {
                db.collection("users").document(friendId)
                    .collection("friends").document(userId)
                    .delete()
                    .await()
            } catch (_: Throwable) {
                // May not exist or permission denied — continue with others
            }
        }
    }

    /** Delete all Firestore data for a user: subcollections, friend codes, and root doc. */
    suspend fun deleteAllUserData(userId: String) {
        // A failed profile read only loses the friend code; the deletion still goes on.
        val userDoc = try {
            db.collection("users").document(userId).get().await()
        } catch (_: Throwable) {
            null
        }
        // The code is read before the root document is deleted, since it is stored only there.
        val friendCode = userDoc?.getString("friendCode")

        // Firestore does not remove subcollections together with their parent document, so each is
        // cleared before the root document.
        deleteAllRounds(userId)
        deleteSubcollection("customCourses", userId)
        deleteSubcollection("friends", userId)

        // Unlike the friend-code step, a failure here propagates to the caller.
        db.collection("users").document(userId).delete().await()

        if (friendCode != null) {
            try {
                db.collection("friendCodes").document(friendCode).delete().await()
            } catch (_: Throwable) {
                // Best-effort
            }
        }
    }

    /**
     * Same chunked batch delete as deleteAllRounds, for any named subcollection of the user.
     */
    private suspend fun deleteSubcollection(collection: String, userId: String) {
        val snapshot = db.collection("users").document(userId)
            .collection(collection).get().await()
        if (snapshot.documents.isEmpty()) return
        snapshot.documents.chunked(500).forEach { chunk ->
            val batch = db.batch()
            chunk.forEach { doc -> batch.delete(doc.reference) }
            batch.commit().await()
        }
    }

    /** Generate a unique 5-char alphanumeric friend code (no ambiguous chars) and claim it. */
    suspend fun generateUniqueFriendCode(userId: String): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        // A PERMISSION_DENIED response is treated as the chosen code being
        // already taken: try another.
        repeat(10) {
            // Five independent picks from 32 symbols give 32^5 = 33,554,432 possible codes.
            val code = (1..5).map { chars.random() }.joinToString("")
            val docRef = db.collection("friendCodes").document(code)
            try {
                // The code is returned only once its registry document holds this user's id; other
                // Firestore error codes are rethrown at once rather than retried.
                docRef.set(mapOf("userId" to userId)).await()
                return code
            } catch (e: FirebaseFirestoreException) {
                if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw e
                // Collision — retry with a new code
            }
        }
        // Reached only after ten codes in a row were rejected as taken.
        throw Exception("Failed to generate a unique friend code after 10 attempts")
    }

    // ── Parsing helpers ───────────────────────────────────────────────────────

    /** Parse a Firestore document's data map into a [GolfRound]. */
    @Suppress("UNCHECKED_CAST")
    private fun parseRound(data: Map<String, Any?>): GolfRound? = try {
        // id, courseID and courseName are required; a missing or non-string value makes the whole
        // round null.
        val id = data["id"] as? String ?: return null
        val courseID = data["courseID"] as? String ?: return null
        val courseName = data["courseName"] as? String ?: return null
        // A Timestamp or a plain number of milliseconds is accepted; anything else becomes the
        // current time.
        val date = when (val t = data["date"]) {
            is Timestamp -> t.toDate().time
            is Long -> t
            is Double -> t.toLong()
            else -> System.currentTimeMillis()
        }
        // The label is matched against the same label buildRoundData writes; an unknown or missing
        // label falls back to EIGHTEEN.
        val roundFormat = (data["roundFormat"] as? String ?: "18 Holes")
            .let { RoundFormat.values().firstOrNull { f -> f.label == it } }
            ?: RoundFormat.EIGHTEEN
        val scoresData = data["scores"] as? List<*> ?: emptyList<Any>()
        val otherPlayersData = data["otherPlayers"] as? List<*> ?: emptyList<Any>()

        // Missing course and slope ratings default to 72.0 and 113. syncedToFirebase is always true for
        // rounds read from the cloud.
        GolfRound(
            id = id,
            courseID = courseID,
            courseName = courseName,
            courseLocation = data["courseLocation"] as? String ?: "",
            teeSet = data["teeSet"] as? String ?: "",
            courseRating = (data["courseRating"] as? Double)
                ?: toLong(data["courseRating"])?.toDouble() ?: 72.0,
            slopeRating = toLong(data["slopeRating"])?.toInt()
                ?: (data["slopeRating"] as? Double)?.toInt() ?: 113,
            date = date,
            scores = scoresData.mapNotNull { raw ->
                parseHoleScore(raw as Map<String, Any?>)
            },
            roundFormat = roundFormat,
            weather = data["weather"] as? String ?: "",
            notes = data["notes"] as? String ?: "",
            isCompleted = data["isCompleted"] as? Boolean ?: false,
            currentHole = toLong(data["currentHole"])?.toInt() ?: 1,
            otherPlayers = otherPlayersData.mapNotNull { raw ->
                parseOtherPlayer(raw as Map<String, Any?>)
            },
            syncedToFirebase = true,
        )
    } catch (e: Exception) {
        // Any exception, including the ClassCastException from a score or player entry that is not
        // a map, drops the whole round with a warning.
        Log.w(TAG, "parseRound: ${e.message}")
        null
    }

    private fun parseHoleScore(d: Map<String, Any?>): HoleScore? {
        // A score entry without a numeric hole number is dropped; par defaults to 4 and penalty
        // strokes to 0, while other missing values stay null.
        val hole = toLong(d["hole"])?.toInt() ?: return null
        return HoleScore(
            hole = hole,
            par = toLong(d["par"])?.toInt() ?: 4,
            yardage = toLong(d["yardage"])?.toInt(),
            handicap = toLong(d["handicap"])?.toInt(),
            strokes = toLong(d["strokes"])?.toInt(),
            putts = toLong(d["putts"])?.toInt(),
            fairwayHit = d["fairwayHit"] as? Boolean,
            girHit = d["girHit"] as? Boolean,
            penaltyStrokes = toLong(d["penaltyStrokes"])?.toInt() ?: 0,
        )
    }

    private fun parseOtherPlayer(d: Map<String, Any?>): OtherPlayer? {
        // id and name are required; scores keep their positions, and non-numeric entries, stored
        // nulls included, become null, so hole indexes still line up for saveRoundToFriends.
        val id = d["id"] as? String ?: return null
        val name = d["name"] as? String ?: return null
        val scoresRaw = d["scores"] as? List<*> ?: emptyList<Any>()
        return OtherPlayer(
            id = id,
            name = name,
            userId = d["userId"] as? String,
            scores = scoresRaw.map { s ->
                when (s) {
                    is Long -> s.toInt()
                    is Double -> s.toInt()
                    else -> null
                }
            },
        )
    }

    /** Parse a Firestore document's data map into a [CustomCourse]. */
    private fun parseCourse(data: Map<String, Any?>): CustomCourse? = try {
        val id = data["id"] as? String ?: return null
        val name = data["name"] as? String ?: return null
        // holePars is required; a non-numeric par inside it becomes 4.
        val parsRaw = data["holePars"] as? List<*> ?: return null
        // Unlike round dates, a Double here is not read as milliseconds and falls back to the
        // current time.
        val dateCreated = when (val t = data["dateCreated"]) {
            is Timestamp -> t.toDate().time
            is Long -> t
            else -> System.currentTimeMillis()
        }
        CustomCourse(
            id = id,
            name = name,
            location = data["location"] as? String ?: "",
            holePars = parsRaw.map { p ->
                when (p) {
                    is Long -> p.toInt()
                    is Double -> p.toInt()
                    else -> 4
                }
            },
            courseFormat = (data["courseFormat"] as? String ?: "18 Holes")
                .let { RoundFormat.values().firstOrNull { f -> f.label == it } }
                ?: RoundFormat.EIGHTEEN,
            dateCreated = dateCreated,
            submittedForReview = data["submittedForReview"] as? Boolean ?: false,
        )
    } catch (e: Exception) {
        // Any exception drops the course with a warning instead of failing fetchCustomCourses.
        Log.w(TAG, "parseCourse: ${e.message}")
        null
    }

    /**
     * Uses the field names parseRound reads; totalStrokes, totalPar, totalToPar and
     * handicapDifferential are written for readers of the document but are not read back by
     * parseRound.
     */
    private fun buildRoundData(round: GolfRound): Map<String, Any?> =
        buildMap {
            put("id", round.id)
            put("courseID", round.courseID)
            put("courseName", round.courseName)
            put("courseLocation", round.courseLocation)
            put("teeSet", round.teeSet)
            put("courseRating", round.courseRating)
            put("slopeRating", round.slopeRating)
            put("date", millisToTimestamp(round.date))
            put("roundFormat", round.roundFormat.label)
            put("weather", round.weather)
            put("notes", round.notes)
            put("isCompleted", round.isCompleted)
            put("currentHole", round.currentHole)
            put("totalStrokes", round.totalStrokes)
            put("totalPar", round.totalPar)
            put("totalToPar", round.totalToPar)
            put("handicapDifferential", round.handicapDifferential)
            put("updatedAt", FieldValue.serverTimestamp())
            // Null hole values are left out instead of being written as null; parseHoleScore reads
            // a missing key as null, so a round trip keeps them unchanged.
            put("scores", round.scores.map { s ->
                buildMap<String, Any?> {
                    put("hole", s.hole)
                    put("par", s.par)
                    put("penaltyStrokes", s.penaltyStrokes)
                    s.yardage?.let { put("yardage", it) }
                    s.handicap?.let { put("handicap", it) }
                    s.strokes?.let { put("strokes", it) }
                    s.putts?.let { put("putts", it) }
                    s.fairwayHit?.let { put("fairwayHit", it) }
                    s.girHit?.let { put("girHit", it) }
                }
            })
            // otherPlayers is left out when empty; parseRound reads the missing key as an empty
            // list, and since set() replaces the document, any earlier player list is removed.
            if (round.otherPlayers.isNotEmpty()) {
                put("otherPlayers", round.otherPlayers.map { p ->
                    buildMap<String, Any?> {
                        put("id", p.id)
                        put("name", p.name)
                        // Score lists are written as they are, including nulls for unplayed holes.
                        put("scores", p.scores)
                        p.userId?.let { put("userId", it) }
                    }
                })
            }
        }

    /**
     * set() with this map replaces the course document, so dateSubmitted from
     * submitCourseForReview is removed and submittedForReview takes the local value.
     */
    private fun buildCourseData(course: CustomCourse): Map<String, Any?> =
        mapOf(
            "id" to course.id,
            "name" to course.name,
            "location" to course.location,
            "holePars" to course.holePars,
            "courseFormat" to course.courseFormat.label,
            "dateCreated" to millisToTimestamp(course.dateCreated),
            "submittedForReview" to course.submittedForReview,
            "updatedAt" to FieldValue.serverTimestamp(),
        )

    /** Merge local and cloud rounds: keep items in both lists by local preference,
     *  append cloud-only items missing locally, sort newest-first. */
    private fun mergeRounds(
        local: List<GolfRound>,
        cloud: List<GolfRound>,
    ): List<GolfRound> {
        val localIds = local.map { it.id }.toSet()
        val cloudOnly = cloud.filter { it.id !in localIds }
        // Only cloud entries are filtered: local ids {a, b} and cloud ids {b, c} give a, the local
        // b and c, sorted newest first; duplicate ids within the local list are all kept.
        return (local + cloudOnly).sortedByDescending { it.date }
    }

    private fun mergeCourses(
        local: List<CustomCourse>,
        cloud: List<CustomCourse>,
    ): List<CustomCourse> {
        val localIds = local.map { it.id }.toSet()
        val cloudOnly = cloud.filter { it.id !in localIds }
        // Same id rule as mergeRounds, but sorted oldest first by creation time.
        return (local + cloudOnly).sortedBy { it.dateCreated }
    }

    /**
     * Splits milliseconds into seconds and nanoseconds: 1,234,567 ms becomes 1,234 s and
     * 567,000,000 ns.
     */
    private fun millisToTimestamp(millis: Long): Timestamp =
        Timestamp(millis / 1000, ((millis % 1000) * 1_000_000).toInt())

    /** Firestore numbers may arrive as Long or Double; normalise to Long. */
    private fun toLong(value: Any?): Long? = when (value) {
        is Long -> value
        is Double -> value.toLong()
        is Int -> value.toLong()
        else -> null
    }
}
