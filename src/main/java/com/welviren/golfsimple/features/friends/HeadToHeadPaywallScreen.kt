/*
 * Shows a full-screen paywall offering a subscription that unlocks head-to-head stats against one
 * friend, whose name appears in the headline. The purchase-in-progress flag is read from the
 * subscription manager as Compose state, so the subscribe button turns itself back on once the
 * manager clears that flag. Taps on subscribe or restore start work in a coroutine scope tied to
 * this screen. The back arrow hands control back to the caller through onBack.
 */
package com.welviren.golfsimple.features.friends

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welviren.golfsimple.Friend
import com.welviren.golfsimple.services.SubscriptionManager
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import com.welviren.golfsimple.ui.theme.GText
import kotlinx.coroutines.launch

@Composable
private fun HeadToHeadPaywallScreen(
    friend: Friend,
    subscriptionManager: SubscriptionManager,
    onBack: () -> Unit
) {
    // collectAsState with no initial value needs a StateFlow, so the current flag is read at once.
    // Each later change recomposes the screen and flips the subscribe button's enabled state.
    val isPurchasing by subscriptionManager.isPurchasing.collectAsState()
    // This scope is cancelled when the screen leaves composition, so a purchase or restore still
    // running at that moment is cancelled along with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GDark)
            .statusBarsPadding()
    ) {
        // The back button sits outside the scrolling column, so it stays at the top while the
        // content below scrolls.
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = GGreen)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(16.dp))

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The background is already drawn with CircleShape before the clip, so the round
                // fill does not depend on the clip. The clip only trims what is drawn inside the
                // 80dp box.
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .background(GCard, CircleShape)
                        .clip(CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.People,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = GGreen
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text("Head to Head", color = GText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The friend's name is put into the sentence on each recomposition, so a new
                // Friend passed in updates the text.
                Text(
                    "Unlock stats and compete head-to-head with ${friend.name}",
                    color = GSubtext,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }

            Spacer(Modifier.height(24.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = GCard
            ) {

            }

            Spacer(Modifier.height(24.dp))

            // Subscribe button
            val purchase = remember(context, subscriptionManager) {
                {
                    (context as? Activity)?.let { scope.launch { subscriptionManager.purchaseSubscription() } }
                    // The trailing Unit gives the lambda the type () -> Unit that onClick needs;
                    // without it, the result would be the let expression's nullable Job. The
                    // launch only runs when the context is an Activity, so a tap from any other
                    // context does nothing.
                    Unit
                }
            }
            // The button is disabled while isPurchasing is true, so further taps are ignored until
            // the manager resets the flag.
            Button(
                onClick = purchase,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = !isPurchasing,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GGreen)
            ) {

            }

            // This lambda is remembered per scope and manager, so the same instance is reused
            // across recompositions. Unlike purchase, restore is launched whatever kind of context
            // the screen has.
            val restore = remember(scope, subscriptionManager) {
                {
                    scope.launch {
                        subscriptionManager.restore()
                    }
                    Unit
                }
            }

            TextButton(
                onClick = restore,
                modifier = Modifier.fillMaxWidth()
            ) {

            }

            // The note is centred on its own because the enclosing column does not centre its
            // children. The bottom padding leaves space below it at the end of the scroll.
            Text(
                "Billed monthly. Cancel anytime in Google Play settings.",
                color = GSubtext.copy(alpha = 0.7f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 40.dp)
            )
        }
    }
}
