// Stand-in for the Google Mobile Ads SDK rewarded ad (not served by any registry): load answers,
// posted to the main looper, with no fill unless AdsStandIn.fill is on. show() displays nothing;
// it reports shown, impression, the reward and dismissed (posted). A second show of the same ad
// fails.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.noFillError
import com.google.android.gms.ads.postToMainLooper

class RewardedAd private constructor(val adUnitId: String) {

    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    fun show(activity: Activity, onUserEarnedReward: OnUserEarnedRewardListener) {
        if (shown) {
            postToMainLooper {
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                    AdError(1, "The ad has already been shown.", "com.google.android.gms.ads")
                )
            }
            return
        }
        shown = true
        postToMainLooper {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            fullScreenContentCallback?.onAdImpression()
            onUserEarnedReward.onUserEarnedReward(RewardItem(1, "reward"))
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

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
