/*
 * Keeps in-memory pools of preloaded AdMob interstitial, native and rewarded ads and hands them
 * out unless the user has premium. The object's init starts a self-rescheduling loop on the main
 * looper for each ad unit id set in PelsaNexConfig. Each pass starts a new load only while loaded
 * plus in-flight ads stay under a cap. Loaded ads are appended to a list and taken from its front.
 * Interstitials also pass a premium check, an optional Remote Config flag and a cooldown measured
 * from the time the last one was shown.
 */
package com.pelsanex.framework.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.pelsanex.framework.app.PelsaNexApplication
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.subscription.SubscriptionHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get

object AdsHelper {

    /**
     * FIFO pools: new ads are appended and consumers remove from the front.
     */
    private var interstitialAds = ArrayList<InterstitialAd>()
    private var nativeAds = ArrayList<NativeAd>()
    private var rewardedAds = ArrayList<RewardedAd>()

    /**
     * Count of load requests still in flight; each preload loop adds it to the list size when
     * comparing against its cap.
     */
    private var interstitialsLoading = 0
    private var nativesLoading = 0
    private var rewardedLoading = 0

    /**
     * Stays 0 until the first interstitial is shown, so the first cooldown check compares against
     * the epoch and passes.
     */
    private var lastInterstitialAdShowedMillis : Long = 0
    /**
     * Listeners are told whether an interstitial is ready each time one is loaded or shown.
     */
    private val interstitialCallbacks = ArrayList<(isAdAvailable:Boolean)->Unit>()

    /**
     * Premium gate checked by interstitials and natives; rewarded loading does not consult it.
     */
    fun shouldShow() : Boolean {
        return !SubscriptionHelper.hasPremium()
    }

    /**
     * Reports only whether one is loaded, not whether premium or the cooldown would allow showing
     * it.
     */
    fun canShowInterstitial(): Boolean {
        return interstitialAds.isNotEmpty()
    }

    /**
     * Runs on first access to the object; only unit ids that are non-null get a loop.
     */
    init {
        PelsaNexConfig.interstitialAdUnitId?.let { preloadInterstitials(it) }
        PelsaNexConfig.nativeAdUnitId?.let { preloadNatives(it) }
        PelsaNexConfig.rewardedAdUnitId?.let { preloadRewarded(it) }
    }

    internal fun runInterstitialCallbacks() {
        val isAdAvailable = canShowInterstitial()
        for (callback in interstitialCallbacks) callback.invoke(isAdAvailable)
    }

    @Suppress("JoinDeclarationAndAssignment")
    internal fun preloadInterstitials(adUnitId: String) {
        // Cap of two: for example, one loaded plus one loading gives 2, so no request is made, yet
        // the loop below still reschedules.
        if (interstitialAds.size + interstitialsLoading < 2) { //loaded + loading
            InterstitialAd.load(PelsaNexApplication.instance, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    super.onAdLoaded(interstitialAd)
                    interstitialAds.add(interstitialAd)
                    runInterstitialCallbacks()
                    interstitialsLoading--
                    interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            // The show time is recorded here and read by the cooldown check.
                            lastInterstitialAdShowedMillis = System.currentTimeMillis()
                        }
                    }
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    interstitialsLoading--
                }
            })
            // Counted as soon as the load starts; the matching decrement comes in a callback when
            // the load completes or fails.
            interstitialsLoading++
        }
        //force loop
        Handler(Looper.getMainLooper()).postDelayed({ preloadInterstitials(adUnitId) }, 500)
    }

    /**
     * Shows an interstitial if allowed. [remoteConfigFlag] is a remote config flag; if it is null the flag check is skipped.
     * Returns true if an ad was displayed.
     */
    @Suppress("UNUSED")
    fun showInterstitial(activity: Activity, remoteConfigFlag: String?=null): Boolean {
        // The gate is checked first, so a refused show leaves the pool untouched; an empty pool
        // also yields false.
        return if (!shouldShowInterstitial(remoteConfigFlag)) false else
        interstitialAds.removeFirstOrNull()?.run {
            show(activity)
            // Runs after the ad is removed, so listeners see the reduced pool.
            runInterstitialCallbacks()
            true

        } ?: false
    }

    /**
     * The cooldown is read in seconds. For example, with interstitial_cooldown 60, an ad shown at
     * time t blocks further ones until more than 60000 ms have passed; a value of 0 lets any
     * positive gap through.
     */
    private fun shouldShowInterstitial(remoteConfigFlag: String?): Boolean {
        //if premium
        if (!shouldShow()) return false
        //if remote config flag
        if (remoteConfigFlag != null) { //if a flag is given, look if disabled on remote config
            // A key without a Remote Config value reads as false, so a named flag must be enabled
            // remotely for the ad to show.
            if (!FirebaseRemoteConfig.getInstance().get(remoteConfigFlag).asBoolean()) return false
        }
        //if exceed interval
        return (System.currentTimeMillis() - lastInterstitialAdShowedMillis > (FirebaseRemoteConfig.getInstance().get("interstitial_cooldown").asLong()*1000))
    }

    @Suppress("JoinDeclarationAndAssignment")
    internal fun preloadNatives(adUnitId: String) {
        // Up to four ads loaded or loading, while the pool is kept near two before extra ads go to
        // adapters.
        if (nativeAds.size + nativesLoading < 4) {
            val adLoader = AdLoader.Builder(PelsaNexApplication.instance, adUnitId).apply {
                forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                    override fun onNativeAdLoaded(nativeAd: NativeAd) {
                        nativesLoading--

                        if (nativeAds.size < 2) { //adding to list
                            nativeAds.add(nativeAd)
                        } else { //if full, offer it to the adapters first
                            // With two or more ads already pooled, the new ad is offered to each
                            // adapter in turn; the first to accept keeps it and return skips
                            // pooling it. If none accepts, it is pooled anyway, so the pool can
                            // hold up to four.
                            for (adapter in NativeAdsWrapperAdapter.allAdapters)
                                if (adapter.fillListWithAd(nativeAd)) return
                            nativeAds.add(nativeAd)
                        }
                    }
                })
                withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        nativesLoading--
                    }
                })
            }.build()

            adLoader.loadAd(AdRequest.Builder().build())
            // Counted once the request is issued; either listener above decrements it.
            nativesLoading++
        }

        //force loop
        Handler(Looper.getMainLooper()).postDelayed({ preloadNatives(adUnitId) }, 500)
    }

    /**
     * The caller takes ownership of the returned ad, since it leaves the pool; null means premium
     * or an empty pool.
     */
    fun getNativeAd(): NativeAd? {
        //takes and removes the first native ad from the list
        return if (shouldShow()) nativeAds.removeFirstOrNull() else null
    }

    @Suppress("JoinDeclarationAndAssignment")
    internal fun preloadRewarded(adUnitId: String) {
        //validate if started to load
        if (rewardedAds.size + rewardedLoading < 2) {
            RewardedAd.load(PelsaNexApplication.instance, adUnitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    super.onAdLoaded(rewardedAd)
                    rewardedAds.add(rewardedAd)
                    rewardedLoading--
                    rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {}
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    rewardedLoading--
                }
            })
            rewardedLoading++
        }

        //repeat every second
        Handler(Looper.getMainLooper()).postDelayed({ preloadRewarded(adUnitId) }, 1000)
    }
}
