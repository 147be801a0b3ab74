// Stand-in for the Google Mobile Ads SDK native ad loader (not served by any registry): loadAd
// answers, posted to the main looper, with no fill, or with a fresh NativeAd when
// AdsStandIn.fill is on.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(
    private val nativeAdListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {

    fun loadAd(adRequest: AdRequest) {
        val fill = AdsStandIn.fill
        postToMainLooper {
            if (fill) {
                nativeAdListener?.onNativeAdLoaded(NativeAd("Test ad"))
                adListener?.onAdLoaded()
            } else {
                adListener?.onAdFailedToLoad(noFillError())
            }
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder {
            nativeAdListener = listener
            return this
        }

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun build(): AdLoader = AdLoader(nativeAdListener, adListener)
    }
}
