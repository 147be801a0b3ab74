// Stand-in for the Google Mobile Ads SDK rewarded ad (not served by any registry): load answers,
// posted to the main looper, with no fill unless AdsStandIn.fill is on.
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.noFillError
import com.google.android.gms.ads.postToMainLooper

class RewardedAd private constructor(val adUnitId: String) {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            val fill = AdsStandIn.fill
            postToMainLooper {
                if (fill) loadCallback.onAdLoaded(RewardedAd(adUnitId))
                else loadCallback.onAdFailedToLoad(noFillError())
            }
        }
    }
}
