/*
 * Shows the settings tab: profile details from the store's player and handicap flows and the
 * signed-in user, plus data and account actions, each behind a dialog or sheet toggled by local
 * state. Profile edits go straight to AppDataStore. Clearing rounds, signing out, deleting the
 * account and sending a report are handed to suspend helpers, which receive MutableState holders
 * rather than plain values. Sign-out and account deletion run in the store's viewModelScope;
 * clearing rounds and reporting use scopes tied to the composition, which are cancelled when it
 * leaves. ConfirmDialog locks itself whenever a busy text is given.
 */
package com.welviren.golfsimple.features.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.shared.GCard
import com.welviren.golfsimple.shared.SectionHeader
import com.welviren.golfsimple.ui.theme.GBorder
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey
import com.welviren.golfsimple.ui.theme.ScoreDouble
import kotlinx.coroutines.launch

@Composable
fun SettingsTab(store: AppDataStore, authManager: AuthenticationManager) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes on each emission, so the profile rows pick up updatePlayer results
    // without local copies.
    val player by store.player.collectAsState()
    val handicapIndex by store.handicapIndex.collectAsState()
    val user by authManager.user.collectAsState()

    var showEdit by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    // These three are kept as MutableState objects, not delegated vars, because the holders
    // themselves are passed to suspend helpers below.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val isSyncing = remember { mutableStateOf(false) }
    val isDeleting = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            "Settings",
            color = GText, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
        )

        SectionHeader("Profile")
        Spacer(Modifier.height(8.dp))
        GCard(modifier = Modifier.padding(horizontal = 16.dp)) {
            InfoRow("Name", player.name)
            // A blank city or friend code and a null user email each show as a dash.
            InfoRow("City", player.city.ifBlank { "—" })
            InfoRow("Email", user?.email ?: "—")
            InfoRow("Friend code", player.friendCode.ifBlank { "—" })
            // Formatted to one decimal place in the device's default locale, e.g. 12.34 shows as
            // "12.3".
            InfoRow("Handicap", "%.1f".format(handicapIndex))
            TextButton(onClick = { showEdit = true }) { Text("Edit profile", color = GGreen) }
        }

        Spacer(Modifier.height(24.dp))
        SectionHeader("Data")
        Spacer(Modifier.height(8.dp))
        GCard(modifier = Modifier.padding(horizontal = 16.dp)) {
            ActionRow("Clear all rounds", ScoreBogey) { showClearDialog = true }
            HorizontalDivider(thickness = 0.5.dp, color = GBorder)
            ActionRow("Report a problem", GText) { showReport = true }
        }

        Spacer(Modifier.height(24.dp))
        SectionHeader("Account")
        Spacer(Modifier.height(8.dp))
        GCard(modifier = Modifier.padding(horizontal = 16.dp)) {
            // While syncing, the sign-out button is replaced by a progress row, so sign-out can't
            // be started a second time from this card.
            if (isSyncing.value) {
                ProgressRow("Syncing…")
            } else {
                // The store's scope, so the sign-out finishes after this tab leaves the screen.
                ActionRow("Sign out", GText) {
                    store.viewModelScope.launch { signOutAfterSync(store, isSyncing, authManager, context) }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = GBorder)
            // This only opens the dialog; the deletion itself starts from the dialog's confirm
            // button.
            ActionRow("Delete account", ScoreDouble) { showDeleteDialog.value = true }
        }
        Spacer(Modifier.height(24.dp))
    }

    if (showEdit) {
        // The dialog is composed only while showEdit is true, so it reads the current name and
        // city each time it opens. Saving updates the local player, then syncs the same values,
        // then closes.
        EditProfileDialog(player.name, player.city, onDismiss = { showEdit = false }) { name, city ->
            store.updatePlayer(name, city)
            store.syncPlayerName(name, city)
            showEdit = false
        }
    }

    if (showClearDialog) {
        ConfirmDialog(
            title = "Clear all rounds?",
            text = "Every round is deleted from this device and your account. This can't be undone.",
            confirm = "Clear",
            onDismiss = { showClearDialog = false }
        ) {
            // The dialog closes before the clear starts. scope belongs to this composition, so the
            // clear is cancelled if the tab leaves composition.
            showClearDialog = false
            scope.launch { clearAllRounds(store) }
        }
    }

    if (showDeleteDialog.value) {
        ConfirmDialog(
            title = "Delete account?",
            text = "Your profile, rounds, courses and friends are deleted for good.",
            confirm = "Delete",
            busyText = if (isDeleting.value) "Deleting…" else null,
            onDismiss = { showDeleteDialog.value = false }
        ) {
            // The dialog is not closed here. It stays up with its busy text driven by isDeleting,
            // and showDeleteDialog itself is handed to the helper.
            store.viewModelScope.launch {
                deleteUserAccount(authManager, store, isDeleting, context, showDeleteDialog)
            }
        }
    }

    // The sheet's draft text and status live inside it, so every opening starts empty.
    if (showReport) ReportProblemSheet(store) { showReport = false }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The label takes all spare width, which pushes the value to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = GSubtext, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = GText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ActionRow(text: String, color: Color, onClick: () -> Unit) {
    // A 48dp minimum touch height is kept. The weighted Text inside TextButton's row left-aligns
    // the label instead of centring it.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(text, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun ProgressRow(text: String) {
    // Uses the same 48dp minimum as ActionRow, so swapping sign-out for this row keeps the card's
    // height.
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(color = GGreen, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
        Text(text, color = GSubtext, fontSize = 15.sp, modifier = Modifier.padding(start = 12.dp))
    }
}

@Composable
private fun EditProfileDialog(
    name: String,
    city: String,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // remember has no keys, so the fields take the passed name and city once per opening and then
    // hold the user's edits.
    var newName by remember { mutableStateOf(name) }
    var newCity by remember { mutableStateOf(city) }
    // Both values are trimmed on save, e.g. " Ann " becomes "Ann". Only the name must be
    // non-blank; a blank city is saved and shows as a dash on the tab.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // A blank name would send this account back to profile setup on the next sign-in.
            TextButton(onClick = { onSave(newName.trim(), newCity.trim()) }, enabled = newName.isNotBlank()) {
                Text("Save", color = GGreen)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = GSubtext) } },
        title = { Text("Edit profile", color = GText, fontWeight = FontWeight.Bold, fontSize = 17.sp) },
        text = {
            Column {
                OutlinedTextField(newName, { newName = it }, label = { Text("Name") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(newCity, { newCity = it }, label = { Text("City") }, singleLine = true)
            }
        },
        containerColor = GCard
    )
}

@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    busyText: String? = null,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // While busyText is non-null, back and outside taps do nothing, Cancel is hidden and the
    // confirm button becomes a progress row. This means the action can't be confirmed twice or
    // dismissed while it runs.
    AlertDialog(
        onDismissRequest = { if (busyText == null) onDismiss() },
        confirmButton = {
            if (busyText != null) ProgressRow(busyText)
            else TextButton(onClick = onConfirm) { Text(confirm, color = ScoreDouble, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            if (busyText == null) TextButton(onClick = onDismiss) { Text("Cancel", color = GSubtext) }
        },
        title = { Text(title, color = GText, fontWeight = FontWeight.Bold, fontSize = 17.sp) },
        text = { Text(text, color = GSubtext, fontSize = 14.sp) },
        containerColor = GCard
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportProblemSheet(store: AppDataStore, onDismiss: () -> Unit) {
    // This scope ends with the sheet, so closing the sheet cancels a submission still in progress.
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val showSuccess = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = GDark) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
            Text("Report a problem", color = GText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // On success the form is replaced by a thank-you message, and Done only closes the
            // sheet.
            if (showSuccess.value) {
                Text("Thanks! Your report was sent.", color = GGreen, fontSize = 15.sp)
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GGreen)
                ) { Text("Done", fontWeight = FontWeight.Bold) }
            } else {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = { Text("What went wrong?") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp)
                )
                // Shows the error from the last attempt; it is cleared each time Send is pressed.
                errorMessage.value?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = ScoreBogey, fontSize = 14.sp)
                }
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = {
                        // submitReportProblem only resets the flag, so it is set here.
                        isSubmitting.value = true
                        errorMessage.value = null
                        scope.launch { submitReportProblem(store, text, showSuccess, errorMessage, isSubmitting) }
                    },
                    enabled = !isSubmitting.value,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GGreen)
                ) {
                    // The spinner replaces the label for as long as the button is disabled.
                    if (isSubmitting.value) CircularProgressIndicator(color = GText, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                    else Text("Send", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
