/*
 * Stand-in for the Kotlin extension of Cloud Firestore (firebase-firestore's ktx): Firebase.firestore
 * is the one in-memory FirebaseFirestore of this process (see FirebaseFirestore.kt).
 */
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
