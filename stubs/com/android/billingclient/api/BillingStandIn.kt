// Stand-in for Google Play Billing (not served by any registry): test hooks of the stand-in client.
// Nothing in main code sets them, so by default billing answers "unpaid".
package com.android.billingclient.api

object BillingStandIn {
    /** Products the store sells; none by default. */
    var products: List<ProductDetails> = listOf()

    /** Product ids of the subscriptions the user owns; none by default. */
    var ownedSubscriptions: List<String> = listOf()

    /** When true, a purchase flow of a product in [products] succeeds. */
    var approvePurchases = false

    /** Back to the defaults: nothing sold, nothing owned, purchases refused. */
    fun reset() {
        products = listOf()
        ownedSubscriptions = listOf()
        approvePurchases = false
    }
}
