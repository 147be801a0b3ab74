// Stand-in for Google Play Billing (not served by any registry): the plain values the stand-in
// client passes around, reduced to the fields the subscription code reads.
package com.android.billingclient.api

class BillingResult(val responseCode: Int)

/** An owned subscription, identified by its product ids. */
class Purchase(val products: List<String>)

/** A subscription product; priceAmountMicros is the price in millionths of the currency unit. */
data class ProductDetails(
    val productId: String,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val freeTrialAvailable: Boolean
)

class BillingFlowParams(val productDetails: ProductDetails)
