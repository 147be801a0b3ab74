// Stand-in for the Google Mobile Ads SDK full-screen ad callback (not served by any registry):
// every event does nothing unless overridden.
package com.google.android.gms.ads

open class FullScreenContentCallback {

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdImpression() {}
}
