/*
 * Wraps Firebase Authentication in a ViewModel and exposes the signed-in user, a signed-in flag
 * and the last error message as read-only state flows. A listener added in init and removed in
 * onCleared keeps user and isAuthenticated in step with Firebase. The sign-in methods therefore
 * only start the Firebase call and let the listener publish the result. The email methods record
 * an error and also rethrow it to the suspending caller, while the Google path only records it.
 * Deleting an account retries once after a Google reauthentication when Firebase asks for a recent
 * login.
 */
package com.welviren.golfsimple.services

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.welviren.golfsimple.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class AuthenticationManager : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val _user = MutableStateFlow<FirebaseUser?>(null)
    val user = _user.asStateFlow()
    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated = _isAuthenticated.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    /**
     * Firebase calls this on registration and on each sign-in or sign-out, so both flows always
     * mirror auth.currentUser.
     */
    private val authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        val user = firebaseAuth.currentUser
        _user.value = user
        _isAuthenticated.value = user != null
    }

    init {
        auth.addAuthStateListener(authStateListener)
    }

    override fun onCleared() {
        super.onCleared()
        auth.removeAuthStateListener(authStateListener)
    }

    fun getGoogleSignInClient(context: Context): GoogleSignInClient {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        return GoogleSignIn.getClient(context, gso)
    }

    /**
     * This runs in viewModelScope, so a failure only sets errorMessage. The caller gets no
     * exception and learns of success through user.
     */
    fun handleGoogleSignInResult(idToken: String) {
        viewModelScope.launch {
            runCatching {
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                auth.signInWithCredential(credential).await()
            }.onFailure { e ->
                _errorMessage.value = e.message
            }
        }
    }

    suspend fun signUpWithEmail(email: String, password: String) {
        try {
            auth.createUserWithEmailAndPassword(email, password).await()
        } catch (e: Throwable) {
            _errorMessage.value = e.message
            throw e
        }
    }

    suspend fun signInWithEmail(email: String, password: String) {
        try {
            auth.signInWithEmailAndPassword(email, password).await()
        } catch (e: Throwable) {
            _errorMessage.value = e.message
            throw e
        }
    }

    /**
     * Clears the flows at once instead of waiting for the listener. It then signs out of Firebase
     * and of a Google client built with the same options as sign-in.
     */
    fun signOut(context: Context) {
        _user.value = null
        _isAuthenticated.value = false
        auth.signOut()
        getGoogleSignInClient(context).signOut()
    }

    /**
     * Returns without doing anything when no one is signed in. Any other deletion error, or an
     * error from reauthForDelete or from the second delete, reaches the caller.
     */
    suspend fun deleteAccount(context: Context) {
        val firebaseUser = auth.currentUser ?: return
        try {
            firebaseUser.delete().await()
        } catch (e: FirebaseAuthRecentLoginRequiredException) {
            // Re-authenticate, then retry the deletion once
            reauthForDelete(context, firebaseUser)
            firebaseUser.delete().await()
        }
    }

    private suspend fun reauthForDelete(
        context: Context,
        user: FirebaseUser
    ) {
        // Only Google-linked accounts can be reauthenticated here. Email-only users get an
        // exception whose message asks them to sign in again first.
        val providerIds = user.providerData.map { it.providerId }
        if (!providerIds.contains(GoogleAuthProvider.PROVIDER_ID)) {
            throw Exception("Please sign out and immediately sign back in before deleting your account.")
        }

        val googleSignInClient = getGoogleSignInClient(context)
        // A failed silent sign-in surfaces here as the exception thrown by await.
        val account = googleSignInClient.silentSignIn().await()
        val idToken = account.idToken
            ?: throw Exception("Could not refresh Google credentials. Please sign out and sign back in before deleting your account.")
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        user.reauthenticate(credential).await()
    }

    fun clearError() {
        _errorMessage.value = null
    }
}
