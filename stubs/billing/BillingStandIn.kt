// Stand-in for the app store's billing service, which this project does not rebuild. It sells
// nothing: a purchase is always cancelled and a restore finds no purchase. It keeps the purchase
// records of this process in private state; nothing in the app, no setting, date or start adds one.
package com.welviren.golfsimple.billing

object BillingStandIn {
    // Product ids that this account owns.
    private val purchases = mutableSetOf<String>()

    /** Runs the store's purchase flow for [productId]; true only when the account owns it. */
    fun purchase(productId: String): Boolean = productId in purchases

    /** The product ids that the store has on record for this account. */
    fun restore(): Set<String> = purchases.toSet()
}
