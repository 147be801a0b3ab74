// Stand-in for the Google Mobile Ads SDK native ad (not served by any registry): only a headline.
// Built by AdLoader when AdsStandIn.fill is on, and constructible by tests.
package com.google.android.gms.ads.nativead

open class NativeAd(val headline: String? = null) {

    interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
