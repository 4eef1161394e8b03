/*
 * Signs in with the trimmed email and the untrimmed password, raising the loading flag and
 * clearing any old error before the attempt, then calling onDismiss only if it succeeds.
 */
package com.welviren.golfsimple.features.authentication

import androidx.compose.runtime.MutableState
import com.welviren.golfsimple.services.AuthenticationManager

suspend fun emailSignInAction(
    authManager: AuthenticationManager,
    onDismiss: () -> Unit,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>
) {
    isLoading.value = true
    error.value = null

    try {
        authManager.signInWithEmail(
            email = email.value.trim(),
            password = password.value
        )
        onDismiss()
    } catch (e: Exception) {
        // On failure onDismiss is skipped and the exception message, possibly null, becomes the
        // error.
        error.value = e.message
    }

    isLoading.value = false
}
