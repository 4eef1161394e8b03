/*
 * Shows the player's rounds as a newest-first list and swaps to one round's detail screen when a
 * card is tapped, with no navigation library involved. HistoryTab keeps the open screen in
 * remembered state and reads rounds and the player from the store's flows, so any change in the
 * store recomposes the tab. HistoryList only reports taps, and HistoryDetail only reports back and
 * a confirmed delete. HistoryTab alone performs the store call and the state change.
 */
package com.welviren.golfsimple.features.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welviren.golfsimple.GolfRound
import com.welviren.golfsimple.features.friends.FriendRoundCardContent
import com.welviren.golfsimple.features.friends.FriendRoundDetailScreen
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import com.welviren.golfsimple.ui.theme.ScoreBogey

@Composable
fun HistoryTab(store: AppDataStore) {
    // The open round is kept as an id, not as a GolfRound, so the detail always shows the latest
    // copy of that round from rounds.
    var nav by remember { mutableStateOf<HistoryNavState>(HistoryNavState.List) }
    // Both flows are collected here, so the list, the detail and the player name recompose
    // whenever the store emits.
    val rounds by store.rounds.collectAsState()
    val player by store.player.collectAsState()

    // A Detail whose round is gone (deleted, or replaced by a sync) falls back to the list.
    val detail = (nav as? HistoryNavState.Detail)?.let { d -> rounds.find { it.id == d.roundId } }
    if (detail == null) {
        // sortedByDescending is stable, so rounds sharing a date keep the store's order. The
        // callback stores only the tapped round's id.
        HistoryList(rounds.sortedByDescending { it.date }) { nav = HistoryNavState.Detail(it.id) }
    } else {
        // onDelete runs only after the dialog's confirm. It deletes through the store and sets nav
        // back to List itself, which clears the Detail id instead of relying on the missing-round
        // fallback above.
        HistoryDetail(
            round = detail,
            playerName = player.name,
            onBack = { nav = HistoryNavState.List },
            onDelete = {
                store.deleteRound(detail.id)
                nav = HistoryNavState.List
            }
        )
    }
}

@Composable
private fun HistoryList(rounds: List<GolfRound>, onOpen: (GolfRound) -> Unit) {
    // statusBarsPadding keeps the title below the system status bar.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text(
            "History",
            color = GText,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
        )
        // An empty list shows a centred placeholder in place of an empty LazyColumn.
        if (rounds.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null content description marks the icon as decorative for accessibility
                // services.
                Icon(Icons.Filled.History, null, modifier = Modifier.size(48.dp), tint = GSubtext)
                Spacer(Modifier.height(12.dp))
                Text("No rounds yet", color = GText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text("Finished rounds appear here.", color = GSubtext, fontSize = 13.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Round ids are the item keys, so each card keeps its state with its round when
                // the order changes. Two rounds with the same id would make LazyColumn throw on a
                // duplicate key.
                items(rounds, key = { it.id }) { round ->
                    Surface(
                        onClick = { onOpen(round) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = GCard
                    ) {
                        // The card body is the friends feature's FriendRoundCardContent. The
                        // Surface around it adds the tap target, shape and card colour.
                        Column { FriendRoundCardContent(round) }
                    }
                }
            }
        }
    }
}

/** The round-detail screen that Home shows too, with "Delete" behind a confirm dialog. */
@Composable
private fun HistoryDetail(round: GolfRound, playerName: String, onBack: () -> Unit, onDelete: () -> Unit) {
    // The confirm flag lives inside HistoryDetail, so it starts false each time a detail is opened
    // and is dropped when the screen leaves.
    var confirmDelete by remember { mutableStateOf(false) }
    // The Delete button is drawn after the detail screen in the Box, so it sits on top of it at
    // the top-right corner, pushed below the status bar.
    Box(Modifier.fillMaxSize()) {
        FriendRoundDetailScreen(round, playerName, onBack)
        TextButton(
            onClick = { confirmDelete = true },
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(4.dp)
        ) {
            Text("Delete", color = ScoreBogey, fontWeight = FontWeight.SemiBold)
        }
    }
    if (confirmDelete) {
        // AlertDialog opens in its own window, so placing it outside the Box has no effect on
        // layout. Every way out (outside tap, Cancel, confirm) clears the flag, and confirm clears
        // it before calling onDelete.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete Round?", color = GText, fontWeight = FontWeight.Bold) },
            text = { Text("This round will be permanently deleted.", color = GSubtext) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) {
                    Text("Delete", color = ScoreBogey)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel", color = GGreen) }
            },
            containerColor = GCard
        )
    }
}
