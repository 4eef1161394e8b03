package com.welviren.golfsimple.features.statistics

import com.welviren.golfsimple.services.SubscriptionManager

/** Runs the purchase restore for the locked analysis paywall. */
internal suspend fun analysisPaywallRestore(subscriptionManager: SubscriptionManager) {
    // Any failure from restore() reaches the caller unchanged, as nothing here catches it.
    subscriptionManager.restore()
}
