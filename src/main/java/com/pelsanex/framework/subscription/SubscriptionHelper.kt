package com.pelsanex.framework.subscription

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.pelsanex.framework.app.PelsaNexApplication
import java.text.NumberFormat
import java.util.Currency

/**
 * Premium state of the app. Billing callbacks arrive on the main thread, so values are set
 * directly.
 */
object SubscriptionHelper {

    const val MONTHLY_PRODUCT_ID = "premium_monthly"
    const val ANNUALLY_PRODUCT_ID = "premium_annually"

    private const val PREFS_NAME = "prefs"
    private const val LAST_PREMIUM_KEY = "lastPremium"

    private lateinit var billingClient: BillingClient
    private var monthlyProduct: ProductDetails? = null
    private var annuallyProduct: ProductDetails? = null

    /**
     * The last status billing reported, kept across launches so it is known before billing
     * answers. False until billing has ever reported premium.
     */
    var lastPremium: Boolean
        get() = PelsaNexApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(LAST_PREMIUM_KEY, false)
        private set(value) {
            PelsaNexApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(LAST_PREMIUM_KEY, value).apply()
        }

    private val premiumStatusData = MutableLiveData(lastPremium)

    /** Starts from lastPremium and follows billing from then on. */
    val premiumStatus: LiveData<Boolean> = premiumStatusData

    private val subscriptionDataData = MutableLiveData<SubscriptionData>()

    /** Set once both subscription products are loaded. */
    val subscriptionData: LiveData<SubscriptionData> = subscriptionDataData

    fun hasPremium(): Boolean = premiumStatusData.value == true

    /** A successful purchase turns premium on; failed or cancelled flows change nothing. */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            setPremium(true)
        }
    }

    fun setupBilling() {
        billingClient = BillingClient.newBuilder(PelsaNexApplication.instance)
            .setListener(purchasesUpdatedListener)
            .build()
        billingClient.startConnection(BillingClientStateListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                queryPurchases()
                queryProducts()
            }
        })
    }

    /** Premium while any subscription is owned. A failed query keeps the current status. */
    private fun queryPurchases() {
        billingClient.queryPurchasesAsync { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                setPremium(purchases.isNotEmpty())
            }
        }
    }

    private fun queryProducts() {
        billingClient.queryProductDetailsAsync(listOf(MONTHLY_PRODUCT_ID, ANNUALLY_PRODUCT_ID)) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                monthlyProduct = productDetailsList.find { it.productId == MONTHLY_PRODUCT_ID }
                annuallyProduct = productDetailsList.find { it.productId == ANNUALLY_PRODUCT_ID }
                val monthly = monthlyProduct
                val annually = annuallyProduct
                if (monthly != null && annually != null) {
                    subscriptionDataData.value = SubscriptionData(
                        trialAvailable = monthly.freeTrialAvailable || annually.freeTrialAvailable,
                        monthlyPrice = monthly.formattedPrice,
                        annuallyPrice = formatMonthlyPrice(annually),
                        annuallyWholePrice = annually.formattedPrice
                    )
                }
            }
        }
    }

    /** The yearly price per month in the product's currency, for example 29,990,000 USD micros gives "$2.50". */
    private fun formatMonthlyPrice(product: ProductDetails): String {
        val format = NumberFormat.getCurrencyInstance()
        format.currency = Currency.getInstance(product.priceCurrencyCode)
        return format.format(product.priceAmountMicros / 1_000_000.0 / 12)
    }

    private fun setPremium(premium: Boolean) {
        lastPremium = premium
        premiumStatusData.value = premium
    }

    /** Throws NullPointerException while the monthly product is not loaded. */
    fun startMonthlySubscription(activity: Activity) {
        launchPurchase(activity, monthlyProduct!!)
    }

    /** Throws NullPointerException while the yearly product is not loaded. */
    fun startAnnuallySubscription(activity: Activity) {
        launchPurchase(activity, annuallyProduct!!)
    }

    private fun launchPurchase(activity: Activity, product: ProductDetails) {
        billingClient.launchBillingFlow(activity, BillingFlowParams(product))
    }
}
