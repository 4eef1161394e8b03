/*
 * Collects a player's name and city and hands them to profileSetupAction from the Continue button,
 * on a coroutine from this screen's scope. The four state holders are created here and passed to
 * the action as they are, not as copied values. The screen never writes isLoading or error itself,
 * so the spinner and the error text change only through the action. onProfileComplete is forwarded
 * to the action and is not called here.
 */
package com.welviren.golfsimple.features.authentication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.services.UserProfileManager
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey
import kotlinx.coroutines.launch

@Composable
fun ProfileSetupScreen(
    authManager: AuthenticationManager,
    store: AppDataStore,
    onProfileComplete: () -> Unit
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // also stops a profileSetupAction that is still running.
    val scope = rememberCoroutineScope()
    // While true, the button is disabled and shows a spinner instead of its label.
    val isLoading = remember { mutableStateOf(false) }
    // Null hides the error line; any non-null message is shown between the City field and the
    // button.
    val error = remember { mutableStateOf<String?>(null) }
    // Starts empty, so Continue stays disabled until a name is typed; a name of only spaces also
    // keeps it disabled, because the check is isNotBlank.
    val playerName = remember { mutableStateOf("") }
    // City is never checked before the action runs, so an empty city can be submitted.
    val city = remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize(), color = GDark) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Set up your profile", color = GText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(
                "Your name and city show on your profile.",
                color = GSubtext, fontSize = 14.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = playerName.value,
                onValueChange = { playerName.value = it },
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = city.value,
                onValueChange = { city.value = it },
                label = { Text("City") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The spacer sits inside let, so no gap is left when there is no error.
            error.value?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = ScoreBogey, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    scope.launch {
                        // Passing the MutableState holders lets the action read the text as typed
                        // at tap time and write loading and error back to this screen. A new
                        // UserProfileManager is created on every tap.
                        profileSetupAction(
                            authManager, store, UserProfileManager(), onProfileComplete,
                            isLoading, error, playerName, city
                        )
                    }
                },
                // A profile with a blank name counts as no profile (AuthRootScreen), so one is required.
                enabled = !isLoading.value && playerName.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GGreen)
            ) {
                // The 20dp spinner replaces the label for as long as isLoading is true.
                if (isLoading.value) CircularProgressIndicator(color = GText, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                else Text("Continue", fontWeight = FontWeight.Bold)
            }
        }
    }
}
