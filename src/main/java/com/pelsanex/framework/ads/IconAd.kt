/*
 * Shows an animated icon that opens an interstitial ad when tapped, and keeps itself hidden unless
 * an ad is loaded and the user lacks premium. Construction inflates the layout, starts a randomly
 * picked Lottie animation, and requests an ad only when the remote flag "icon_ad" is on, an
 * interstitial unit id is configured and AdsHelper allows ads. Every change of the held ad goes
 * through setInterstitialAd, which also recomputes visibility. After the shown ad is dismissed or
 * fails to show, the shared full-screen callback clears it and requests the next one.
 */
package com.pelsanex.framework.ads

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.pelsanex.framework.R
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.subscription.SubscriptionHelper
import com.pelsanex.framework.utils.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get

class IconAd @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0, defStyleRes: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The ad ready to show; null while none is loaded, and its presence decides visibility through
     * setInterstitialAd.
     */
    private var interstitialAd: InterstitialAd? = null

    companion object {
        /**
         * Picks one raw Lottie resource at random from list and tunes playback for it. Ids other
         * than the four handled by name only get speed 0.6, so a list passed through setAnimations
         * falls to that case unless it reuses those ids. The list must not be empty, since
         * random() throws on an empty list.
         */
        private fun initializeAnimation(
            view: View,
            list: List<Int> = listOf(
                R.raw.ads_gift_box, R.raw.ads_two,
                R.raw.ads_three,
                R.raw.ads_four,
                R.raw.ads_five
            )
        ) {
            val random: Int = list.random()
            view.findViewById<LottieAnimationView>(R.id.ad_button).setAnimation(random)
            // A later call starts from the defaults, without the listeners, speed or repeat mode
            // of the animation picked before.
            view.findViewById<LottieAnimationView>(R.id.ad_button).removeAllUpdateListeners()
            view.findViewById<LottieAnimationView>(R.id.ad_button).speed = 1f
            view.findViewById<LottieAnimationView>(R.id.ad_button).repeatMode = LottieDrawable.RESTART
            view.findViewById<TextView>(R.id.ad_label).visibility = VISIBLE
            when (random) {
                R.raw.ads_gift_box -> {
                    // With REVERSE repeat mode the animation plays forward and then backward; when
                    // a backward pass reaches frame 32 the speed is flipped back to positive, so
                    // later passes run between frame 32 and the end instead of returning to the
                    // start.
                    view.findViewById<LottieAnimationView>(R.id.ad_button)
                        .addAnimatorUpdateListener(
                            object : ValueAnimator.AnimatorUpdateListener {
                                override fun onAnimationUpdate(p0: ValueAnimator?) {
                                    if (view.findViewById<LottieAnimationView>(R.id.ad_button).frame == 32
                                        && view.findViewById<LottieAnimationView>(R.id.ad_button).speed < 0
                                    ) {
                                        view.findViewById<LottieAnimationView>(R.id.ad_button)
                                            .reverseAnimationSpeed()
                                    }
                                }
                            }
                        )
                    view.findViewById<LottieAnimationView>(R.id.ad_button).repeatMode =
                        LottieDrawable.REVERSE

                }

                R.raw.ads_two -> {
                    // Any frame below 10 is pushed to 10, so with the RESTART mode set above each
                    // loop resumes at frame 10 rather than 0.
                    view.findViewById<LottieAnimationView>(R.id.ad_button)
                        .addAnimatorUpdateListener(
                            object : ValueAnimator.AnimatorUpdateListener {
                                override fun onAnimationUpdate(p0: ValueAnimator?) {
                                    if (view.findViewById<LottieAnimationView>(R.id.ad_button).frame < 10) {
                                        view.findViewById<LottieAnimationView>(R.id.ad_button).frame =
                                            10
                                    }
                                }
                            }
                        )
                    view.findViewById<LottieAnimationView>(R.id.ad_button).speed = 0.3f
                    // The text label is hidden only for this animation; the others get it back
                    // from the VISIBLE set above.
                    view.findViewById<TextView>(R.id.ad_label).visibility = GONE
                }

                // Plays forward and back over the whole animation at 0.6 speed.
                R.raw.ads_three -> {
                    view.findViewById<LottieAnimationView>(R.id.ad_button).repeatMode =
                        LottieDrawable.REVERSE
                    view.findViewById<LottieAnimationView>(R.id.ad_button).speed = 0.6f
                }

                R.raw.ads_four -> {
                    // Same turnaround as the gift box, here at frame 15.
                    view.findViewById<LottieAnimationView>(R.id.ad_button)
                        .addAnimatorUpdateListener(
                            object : ValueAnimator.AnimatorUpdateListener {
                                override fun onAnimationUpdate(p0: ValueAnimator?) {
                                    if (view.findViewById<LottieAnimationView>(R.id.ad_button).frame == 15
                                        && view.findViewById<LottieAnimationView>(R.id.ad_button).speed < 0
                                    ) {
                                        view.findViewById<LottieAnimationView>(R.id.ad_button)
                                            .reverseAnimationSpeed()
                                    }
                                }
                            }
                        )
                    view.findViewById<LottieAnimationView>(R.id.ad_button).repeatMode =
                        LottieDrawable.REVERSE
                }

                else -> {
                    view.findViewById<LottieAnimationView>(R.id.ad_button).speed = 0.6f
                }
            }
            view.findViewById<LottieAnimationView>(R.id.ad_button).playAnimation()
        }
    }

    init {
        // Attaching the inflated layout to this view lets initializeAnimation find ad_button and
        // ad_label through this.
        LayoutInflater.from(context).inflate(R.layout.view_ad_animation, this, true)
        orientation = VERTICAL
        initializeAnimation(this)
        FirebaseRemoteConfig.getInstance().ensureInitialized()
        loadNextAd()
        // Starts hidden; setInterstitialAd shows the view once an ad arrives.
        visibility = GONE
        // The context must resolve to an AppCompatActivity, otherwise the !! or the cast throws
        // during construction. The observer only hides the view; losing premium does not show it
        // again until the next setInterstitialAd call.
        SubscriptionHelper.premiumStatus.observe(
            (Utils.getActivity(context)!! as AppCompatActivity), {
                if (it) {
                    visibility = GONE
                }
            }
        )
        setOnClickListener {

            // Does nothing while no ad is loaded.
            interstitialAd?.show(Utils.getActivity(context)!!)
        }
    }

    /**
     * Attached to each loaded ad in onAdLoaded. Both end paths drop the used ad and request a
     * fresh one, since an interstitial is shown only once.
     */
    private val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            setInterstitialAd(null)
            loadNextAd()
        }

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            setInterstitialAd(null)
            loadNextAd()
        }
    }

    /**
     * Single place that changes the ad and visibility: visible only when an ad is held and
     * SubscriptionHelper.hasPremium() is false, so a loaded ad for a premium user still leaves the
     * view GONE.
     */
    private fun setInterstitialAd(ad: InterstitialAd?) {
        interstitialAd = ad
        this.visibility = if (interstitialAd != null && !SubscriptionHelper.hasPremium()) VISIBLE else GONE
    }

    /**
     * Clears the current ad first, so the view hides while a new one loads or when the conditions
     * below block loading; a failed load leaves it cleared and nothing here retries.
     */
    private fun loadNextAd() {
        setInterstitialAd(null)
        if (FirebaseRemoteConfig.getInstance()["icon_ad"].asBoolean() && PelsaNexConfig.interstitialAdUnitId != null && AdsHelper.shouldShow()) {
            InterstitialAd.load(
                context,
                PelsaNexConfig.interstitialAdUnitId!!,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        super.onAdLoaded(ad)
                        setInterstitialAd(ad)
                        // Set right after storing the ad, so its dismissal or show failure
                        // triggers the next load.
                        interstitialAd!!.fullScreenContentCallback = fullScreenContentCallback
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        setInterstitialAd(null)
                    }
                }
            )
        }
    }

    /**
     * colorInt is a resolved color value, not a resource id. The "**" key path matches every layer
     * of the animation, so the whole icon is tinted, and the label gets the same color.
     */
    @SuppressLint("ResourceAsColor")
    fun setColor(colorInt: Int) {

        val dynamicFillColor =
            LottieValueCallback<android.graphics.ColorFilter>(
                SimpleColorFilter(
                    colorInt
                )
            )
        // you can add additional keypaths here
        findViewById<LottieAnimationView>(R.id.ad_button).addValueCallback(
            KeyPath("**"),
            LottieProperty.COLOR_FILTER,
            dynamicFillColor
        )
        findViewById<TextView>(R.id.ad_label).setTextColor(colorInt)
    }

    /**
     * Replaces the current animation with a random pick from list, resetting listeners, speed and
     * repeat mode as during construction.
     */
    fun setAnimations(list: List<Int>) {
        initializeAnimation(this, list)
    }
}
