// Stand-in for the Google Mobile Ads SDK rewarded load callback (not served by any registry).
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

open class RewardedAdLoadCallback {

    open fun onAdLoaded(rewardedAd: RewardedAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
