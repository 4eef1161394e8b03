/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), a sign-in service that no
 * registry serves. No Google account is reached; only the members the app calls exist.
 * The client's signInIntent asks the device's account picker for an account. The picker (on these
 * machines: whoever answers that intent, such as a test) hands the chosen account back in the result
 * intent's extras:
 *   GoogleSignIn.EXTRA_ACCOUNT_EMAIL  (String)  the chosen Google account's e-mail address
 * getSignedInAccountFromIntent(result) gives that account, with its e-mail and its ID token,
 * "google-id-token:" followed by the e-mail, which the Firebase Auth stand-in accepts as that Google
 * account. A result without an account (the picker was cancelled) fails with ApiException(CANCELED).
 * The last account signed in this way is what silentSignIn() gives until signOut(); without one,
 * silentSignIn() fails with ApiException(SIGN_IN_REQUIRED).
 */
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

internal const val GOOGLE_ID_TOKEN_PREFIX = "google-id-token:"

object GoogleSignIn {
    const val EXTRA_ACCOUNT_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_ACCOUNT_EMAIL"

    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_ACCOUNT_EMAIL)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        return Tasks.forResult(GoogleSignInAccount(email, GOOGLE_ID_TOKEN_PREFIX + email).also { lastAccount = it })
    }
}

class GoogleSignInAccount internal constructor(val email: String?, val idToken: String?)

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    fun signOut(): Task<Void> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }

    fun silentSignIn(): Task<GoogleSignInAccount> = GoogleSignIn.lastAccount?.let { Tasks.forResult(it) }
        ?: Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this

        fun requestEmail() = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
