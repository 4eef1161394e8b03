/*
 * Creates an account with the trimmed email and the untrimmed password, raising the loading flag
 * and clearing any old error before the call.
 */
package com.welviren.golfsimple.features.authentication

import androidx.compose.runtime.MutableState
import com.welviren.golfsimple.services.AuthenticationManager

suspend fun signUpWithEmailAction(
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
        authManager.signUpWithEmail(
            email = email.value.trim(),
            password = password.value
        )
        onDismiss()
    } catch (e: Exception) {
        // On failure onDismiss is not called and the exception message, possibly null, becomes the
        // error; loading still resets afterwards.
        error.value = e.message
    }

    isLoading.value = false
}
