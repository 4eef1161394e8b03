/*
 * Sends the entered report text to the store, then flags success or shows the failure's message.
 */
package com.welviren.golfsimple.features.settings

import androidx.compose.runtime.MutableState
import com.welviren.golfsimple.services.AppDataStore

suspend fun submitReportProblem(
    store: AppDataStore,
    text: MutableState<String>,
    showSuccess: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isSubmitting: MutableState<Boolean>
) {
    runCatching { store.submitSupportIssue(text.value) }
        .onSuccess { showSuccess.value = true }
        .onFailure { e ->
            errorMessage.value = e.message
        }
    // Runs after either outcome; the text is left as entered.
    isSubmitting.value = false
}
