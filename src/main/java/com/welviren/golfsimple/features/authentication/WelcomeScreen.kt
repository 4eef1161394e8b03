/*
 * Entry screen that offers Google sign-in through an activity-result launcher and email sign-in or
 * sign-up through a dialog. Errors come from two places: authManager.errorMessage, which the
 * manager owns, and googleError, for failures found here before a token exists. The main screen
 * shows at most one of them, and only while no dialog is open. The dialog keeps its own fields,
 * loading state and error, and hands them to emailSignInAction or signUpWithEmailAction. AuthField
 * is the text field that both of the dialog's inputs use.
 */
package com.welviren.golfsimple.features.authentication

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GolfCourse
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.welviren.golfsimple.R
import com.welviren.golfsimple.services.AuthError
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey
import kotlinx.coroutines.launch

/**
 * The mode chooses the dialog's title, its button label and which action runs.
 */
private enum class EmailMode { SIGN_IN, SIGN_UP }

@Composable
fun WelcomeScreen(authManager: AuthenticationManager) {
    // The Google client needs an Activity. When the composition's context is not one, the button
    // shows AuthError.NoActivity instead of launching the picker.
    val context = LocalContext.current
    // Recomposes whenever the manager publishes a new error value.
    val errorMessage by authManager.errorMessage.collectAsState()
    // Google errors that happen before Firebase is reached; AuthenticationManager keeps the rest.
    var googleError by remember { mutableStateOf<String?>(null) }
    // Null means no email dialog is shown.
    var emailMode by remember { mutableStateOf<EmailMode?>(null) }

    // The account picker's result: its account carries the ID token Firebase needs. A cancelled
    // picker shows no error.
    val googleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val account = runCatching { GoogleSignIn.getSignedInAccountFromIntent(result.data).result }.getOrNull()
        // runCatching turns a failed sign-in task, whose result throws, into a null account, so a
        // failure, a cancel and an account without a token all reach the when below as a null
        // idToken.
        val idToken = account?.idToken
        // Cases: a token goes to authManager.handleGoogleSignInResult; no token with RESULT_OK
        // shows TokenError; no token with any other result code shows nothing.
        when {
            idToken != null -> authManager.handleGoogleSignInResult(idToken)
            result.resultCode == Activity.RESULT_OK -> googleError = AuthError.TokenError.message
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = GDark) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon has a null contentDescription, so accessibility services skip it.
            Icon(Icons.Default.GolfCourse, contentDescription = null, tint = GGreen, modifier = Modifier.size(64.dp))
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.app_name), color = GText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(
                "Keep score, track your handicap and compare rounds with friends.",
                color = GSubtext, fontSize = 14.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(40.dp))
            // Both error sources are cleared before a new attempt, so a message from an earlier
            // try is not left on screen during this one.
            Button(
                onClick = {
                    googleError = null
                    authManager.clearError()
                    if (context !is Activity) googleError = AuthError.NoActivity.message
                    else googleLauncher.launch(authManager.getGoogleSignInClient(context).signInIntent)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GGreen)
            ) { Text("Continue with Google", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))
            // Only opens the dialog. Nothing is sent to authManager until the dialog is submitted.
            OutlinedButton(
                onClick = { emailMode = EmailMode.SIGN_IN },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Sign in with email", color = GText, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))
            TextButton(
                onClick = { emailMode = EmailMode.SIGN_UP },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Create account", color = GGreen, fontWeight = FontWeight.Bold) }

            // The email dialog shows its own error, so this one waits until the dialog is closed.
            val shownError = googleError ?: errorMessage
            // googleError wins over the manager's message when both are set.
            if (emailMode == null && shownError != null) {
                Spacer(Modifier.height(16.dp))
                Text(shownError, color = ScoreBogey, fontSize = 14.sp, textAlign = TextAlign.Center)
                // Dismiss clears both sources; clearing only one could leave the other to show in
                // its place.
                TextButton(onClick = { googleError = null; authManager.clearError() }) {
                    Text("Dismiss", color = GSubtext)
                }
            }
        }
    }

    // This lambda is both Cancel and the callback each action receives. It closes the dialog and
    // clears the manager's error, so a failure from inside the dialog does not reappear on the
    // main screen.
    emailMode?.let { mode ->
        EmailDialog(mode, authManager) {
            emailMode = null
            authManager.clearError()
        }
    }
}

@Composable
private fun EmailDialog(mode: EmailMode, authManager: AuthenticationManager, onDismiss: () -> Unit) {
    // Cancelled when emailMode becomes null and the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The dialog's state holders are remembered inside it, so each time the dialog is reopened its
    // fields start empty and its error starts cleared.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val title = if (mode == EmailMode.SIGN_IN) "Sign in with email" else "Create account"

    // Back presses and taps outside are ignored while a request runs, and Cancel is disabled for
    // the same period, so the dialog cannot close mid-request through these controls.
    AlertDialog(
        onDismissRequest = { if (!isLoading.value) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        // mode stays fixed while the dialog is open, so each tap of this button
                        // calls the same action.
                        if (mode == EmailMode.SIGN_IN) {
                            emailSignInAction(authManager, onDismiss, isLoading, error, email, password)
                        } else {
                            signUpWithEmailAction(authManager, onDismiss, isLoading, error, email, password)
                        }
                    }
                },
                enabled = !isLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = GGreen)
            ) {
                // The 18dp spinner replaces the Sign in or Sign up label while loading.
                if (isLoading.value) CircularProgressIndicator(color = GText, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                else Text(if (mode == EmailMode.SIGN_IN) "Sign in" else "Sign up", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading.value) { Text("Cancel", color = GSubtext) }
        },
        title = { Text(title, color = GText, fontWeight = FontWeight.Bold, fontSize = 17.sp) },
        text = {
            Column {
                AuthField("Email", email, KeyboardType.Email)
                Spacer(Modifier.height(12.dp))
                // KeyboardType.Password also makes AuthField mask what is typed.
                AuthField("Password", password, KeyboardType.Password)
                // This error belongs to the dialog, not to authManager.errorMessage, and is shown
                // under the password field.
                error.value?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = ScoreBogey, fontSize = 13.sp)
                }
            }
        },
        containerColor = GCard
    )
}

/**
 * Masking is chosen from keyboardType, so only Password fields are hidden. Edits are written
 * straight into the caller's MutableState.
 */
@Composable
private fun AuthField(label: String, value: MutableState<String>, keyboardType: KeyboardType) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation()
            else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
