/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that no
 * registry serves: accounts kept in this process's memory, with only the members the app calls.
 * - E-mail accounts: sign-up and sign-in refuse, with a message that says why, an empty or malformed
 *   e-mail, an empty password, a password under 6 characters, an e-mail already in use, an unknown
 *   e-mail and a wrong password. E-mails are compared in lower case, as the service does.
 * - Google accounts: a GoogleAuthProvider credential carries the ID token that the Google Sign-In
 *   stand-in hands out, "google-id-token:" followed by the Google account's e-mail. Signing in with it
 *   signs in the user of that e-mail (made on first use) and links "google.com" to it.
 * - Deleting an account needs a sign-in within the last 5 minutes (SystemClock.elapsedRealtime),
 *   else FirebaseAuthRecentLoginRequiredException; reauthenticate() with the same Google account
 *   renews it. A deleted account is signed out and its e-mail can sign up again.
 * - Auth-state listeners are called when added and on every sign-in and sign-out, on the main
 *   thread: at once when the change happens there, else posted to the main looper.
 * Tasks come back already complete, so await() returns at once.
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.auth.api.signin.GOOGLE_ID_TOKEN_PREFIX
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val users = HashMap<String, FirebaseUser>() // by lower-case e-mail
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        onMain { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        val key = checkedEmail(email)
        if (password.length < 6) {
            throw FirebaseAuthException("The given password is invalid. [ Password should be at least 6 characters ]")
        }
        if (key in users) throw FirebaseAuthException("The email address is already in use by another account.")
        FirebaseUser(newUid(), key, password).also {
            it.providers += "password"
            users[key] = it
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        val key = checkedEmail(email)
        if (password.isEmpty()) throw FirebaseAuthException("The password is empty.")
        val user = users[key] ?: throw FirebaseAuthException(
            "There is no user record corresponding to this identifier. The user may have been deleted."
        )
        if (user.password != password) {
            throw FirebaseAuthException("The password is invalid or the user does not have a password.")
        }
        user
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = signIn {
        val key = googleEmail(credential)
        users.getOrPut(key) { FirebaseUser(newUid(), key, null) }.also {
            it.providers += GoogleAuthProvider.PROVIDER_ID
        }
    }

    fun signOut() = setCurrentUser(null)

    internal fun delete(user: FirebaseUser): Task<Void> {
        if (SystemClock.elapsedRealtime() - user.signedInAt > RECENT_LOGIN_MILLIS) {
            return Tasks.forException(
                FirebaseAuthRecentLoginRequiredException(
                    "This operation is sensitive and requires recent authentication. Log in again before retrying this request."
                )
            )
        }
        synchronized(this) { users.remove(user.email) }
        if (currentUser === user) setCurrentUser(null)
        return Tasks.forResult(null)
    }

    internal fun reauthenticate(user: FirebaseUser, credential: AuthCredential): Task<Void> {
        try {
            if (googleEmail(credential) != user.email) {
                throw FirebaseAuthException("The supplied credentials do not correspond to the previously signed in user.")
            }
        } catch (e: FirebaseAuthException) {
            return Tasks.forException(e)
        }
        user.signedInAt = SystemClock.elapsedRealtime()
        return Tasks.forResult(null)
    }

    private inline fun signIn(find: () -> FirebaseUser): Task<AuthResult> {
        val user = try {
            synchronized(this) { find() }
        } catch (e: FirebaseAuthException) {
            return Tasks.forException(e)
        }
        user.signedInAt = SystemClock.elapsedRealtime()
        setCurrentUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    private fun setCurrentUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { listener -> onMain { listener.onAuthStateChanged(this) } }
    }

    private fun onMain(block: () -> Unit) {
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) block() else Handler(main).post(block)
    }

    companion object {
        private const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        private fun checkedEmail(email: String): String {
            if (email.isBlank()) throw FirebaseAuthException("The email address is empty.")
            if (!EMAIL.matches(email)) throw FirebaseAuthException("The email address is badly formatted.")
            return email.lowercase()
        }

        private fun googleEmail(credential: AuthCredential): String {
            val token = credential.idToken.orEmpty()
            val email = token.removePrefix(GOOGLE_ID_TOKEN_PREFIX)
            if (email == token || !EMAIL.matches(email)) {
                throw FirebaseAuthException("The supplied auth credential is malformed or has expired.")
            }
            return email.lowercase()
        }

        private fun newUid() = (1..28).map { UID_CHARS.random() }.joinToString("")

        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    internal val password: String?
) {
    internal val providers = linkedSetOf<String>()
    internal var signedInAt = 0L

    val providerData: List<UserInfo>
        get() = providers.map { id -> object : UserInfo { override val providerId = id } }

    fun delete(): Task<Void> = FirebaseAuth.getInstance().delete(this)

    fun reauthenticate(credential: AuthCredential): Task<Void> =
        FirebaseAuth.getInstance().reauthenticate(this, credential)
}

interface UserInfo {
    val providerId: String
}

/** Only Google credentials exist here. */
class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

open class FirebaseAuthException(message: String) : FirebaseException(message)

class FirebaseAuthRecentLoginRequiredException(message: String) : FirebaseAuthException(message)
