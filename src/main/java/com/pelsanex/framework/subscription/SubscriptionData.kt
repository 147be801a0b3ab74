package com.pelsanex.framework.subscription

/**
 * Prices are formatted strings. annuallyPrice is the yearly price spread over 12 months, and
 * annuallyWholePrice is the yearly price itself.
 */
data class SubscriptionData(
    val trialAvailable: Boolean,
    val monthlyPrice: String,
    val annuallyPrice: String,
    val annuallyWholePrice: String
)
