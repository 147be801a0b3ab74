// Stand-in for the Google Mobile Ads SDK ad listener (not served by any registry): every event
// does nothing unless overridden.
package com.google.android.gms.ads

open class AdListener {

    open fun onAdFailedToLoad(adError: LoadAdError) {}

    open fun onAdLoaded() {}
}
