/*
 * Wraps the subscription manager's restore as a suspend invokable launched from a coroutine.
 */
package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.services.SubscriptionManager

class RestoreSubscription(
    private val subscriptionManager: SubscriptionManager
) {
    suspend operator fun invoke() {
        subscriptionManager.restore()
    }
}
