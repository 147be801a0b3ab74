// Stand-in for Google Play Billing (not served by any registry): a small client shaped loosely like
// the real one. It connects, reports no purchases, has no product details and refuses every purchase
// flow, unless a test's own call has set BillingStandIn. Every answer is posted to the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val ITEM_UNAVAILABLE = 4
        const val ERROR = 6
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /** Throws NullPointerException when no listener was set. */
        fun build() = BillingClient(listener!!)
    }

    private val handler = Handler(Looper.getMainLooper())

    /** Always connects. */
    fun startConnection(listener: BillingClientStateListener) {
        handler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /** One purchase per id in BillingStandIn.ownedSubscriptions, read when the answer is delivered. */
    fun queryPurchasesAsync(listener: PurchasesResponseListener) {
        handler.post {
            listener.onQueryPurchasesResponse(
                BillingResult(BillingResponseCode.OK),
                BillingStandIn.ownedSubscriptions.map { Purchase(listOf(it)) }
            )
        }
    }

    /** The BillingStandIn.products whose id was asked for, read when the answer is delivered. */
    fun queryProductDetailsAsync(productIds: List<String>, listener: ProductDetailsResponseListener) {
        handler.post {
            listener.onProductDetailsResponse(
                BillingResult(BillingResponseCode.OK),
                BillingStandIn.products.filter { it.productId in productIds }
            )
        }
    }

    /**
     * A product not in BillingStandIn.products is ITEM_UNAVAILABLE, and while
     * BillingStandIn.approvePurchases is false every flow is refused with ERROR; neither reaches the
     * purchases listener. An approved purchase returns OK, and then the product becomes owned and
     * the purchase is reported to the purchases listener.
     */
    @Suppress("UNUSED_PARAMETER")
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetails
        if (product !in BillingStandIn.products) return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)
        if (!BillingStandIn.approvePurchases) return BillingResult(BillingResponseCode.ERROR)
        handler.post {
            BillingStandIn.ownedSubscriptions = BillingStandIn.ownedSubscriptions + product.productId
            purchasesUpdatedListener.onPurchasesUpdated(
                BillingResult(BillingResponseCode.OK),
                listOf(Purchase(listOf(product.productId)))
            )
        }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun newBuilder(context: Context) = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}
