package com.welviren.golfsimple.services

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welviren.golfsimple.billing.BillingStandIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The player's subscription, as the app store's billing service reports it. Nothing is stored on
 * the device: a new manager is unsubscribed until a purchase or restore says otherwise.
 */
class SubscriptionManager {

    private val _isPurchasing = MutableStateFlow(false)
    val isPurchasing: StateFlow<Boolean> = _isPurchasing.asStateFlow()

    /** Compose state, so a screen that reads it follows a purchase or restore. */
    var isSubscribed by mutableStateOf(false)
        private set

    /** Runs the store's purchase flow; a cancelled or refused purchase leaves the flag as it was. */
    suspend fun purchaseSubscription() {
        _isPurchasing.value = true
        try {
            if (BillingStandIn.purchase(PRODUCT_ID)) isSubscribed = true
        } finally {
            _isPurchasing.value = false
        }
    }

    /** Asks the store which products this account owns. */
    suspend fun restore() {
        isSubscribed = PRODUCT_ID in BillingStandIn.restore()
    }

    companion object {
        internal const val PRODUCT_ID = "golfsimple_pro"
    }
}
