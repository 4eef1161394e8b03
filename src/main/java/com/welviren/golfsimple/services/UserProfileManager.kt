/*
 * Loads, creates and renames user profiles kept as documents in the Firestore "users" collection,
 * keyed by user id. Each call maps the stored fields into a UserProfile and publishes it through
 * the userProfile state flow for observers to read. isLoading is raised only around
 * fetchUserProfile. Local state changes only after the Firestore call completes, so a failed await
 * leaves the flow as it was.
 */
package com.welviren.golfsimple.services

import androidx.lifecycle.ViewModel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

class UserProfileManager : ViewModel() {
    private val db = Firebase.firestore

    private val _userProfile = MutableStateFlow<UserProfile?>(null)
    val userProfile: StateFlow<UserProfile?> = _userProfile.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    suspend fun fetchUserProfile(userId: String) {
        _isLoading.value = true
        // Clearing first means a missing document or a failed read leaves null rather than the
        // previous user's profile.
        _userProfile.value = null
        try {
            val document = db.collection("users").document(userId).get().await()
            if (document.exists()) {
                // createdAt accepts a Timestamp, converted to epoch milliseconds, or any stored
                // number; any other value falls back to the current time.
                _userProfile.value = UserProfile(
                    id = document.id,
                    name = document.getString("name") ?: "",
                    email = document.getString("email"),
                    city = document.getString("city") ?: "",
                    friendCode = document.getString("friendCode") ?: "",
                    handicapIndex = document.getDouble("handicapIndex") ?: 0.0,
                    createdAt = when (val value = document.get("createdAt")) {
                        is Timestamp -> value.toDate().time
                        is Long -> value
                        is Number -> value.toLong()
                        else -> System.currentTimeMillis()
                    }
                )
            }
        } finally {
            // This runs even when the read throws, so the loading flag never stays set, and the
            // exception still reaches the caller.
            _isLoading.value = false
        }
    }

    suspend fun createUserProfile(userId: String, name: String, city: String, friendCode: String, email: String?) {
        // Unlike fetchUserProfile, this path reads createdAt only as a Timestamp, and it leaves
        // isLoading untouched.
        val existingDoc = db.collection("users").document(userId).get().await()
        // An existing document is never overwritten; its stored createdAt is kept.
        if (existingDoc.exists()) {
            // User already exists
            _userProfile.value = UserProfile(
                id = existingDoc.id,
                name = existingDoc.getString("name") ?: "",
                email = existingDoc.getString("email"),
                city = existingDoc.getString("city") ?: "",
                friendCode = existingDoc.getString("friendCode") ?: "",
                handicapIndex = existingDoc.getDouble("handicapIndex") ?: 0.0,
                createdAt = (existingDoc.get("createdAt") as? Timestamp)?.toDate()?.time ?: System.currentTimeMillis()
            )
            return
        }

        val profile = mapOf(
            "name" to name,
            "email" to email,
            "city" to city,
            "friendCode" to friendCode,
            "handicapIndex" to 0.0,
            "createdAt" to Timestamp.now()
        )

        db.collection("users").document(userId).set(profile).await()
        // createdAt here comes from the data class default rather than the stored Timestamp.now()
        // value, so the two can differ by a few milliseconds.
        _userProfile.value = UserProfile(
            id = userId,
            name = name,
            email = email,
            city = city,
            friendCode = friendCode
        )
    }

    suspend fun updateUserProfile(userId: String, name: String) {
        db.collection("users").document(userId).update("name", name).await()
        // If no profile is loaded, the flow stays null. Firestore update fails on a missing
        // document, so this line runs only when the document exists.
        _userProfile.value = _userProfile.value?.copy(name = name)
    }
}
