// Stand-in for the Google Mobile Ads SDK interstitial load callback (not served by any registry).
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

open class InterstitialAdLoadCallback {

    open fun onAdLoaded(interstitialAd: InterstitialAd) {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
