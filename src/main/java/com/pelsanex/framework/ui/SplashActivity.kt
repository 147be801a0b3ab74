/*
 * Shows a splash screen that keeps per-day counts of app opens and startup interstitials in shared
 * preferences, then either jumps straight to the configured first activity or waits on consent, an
 * interstitial load and a progress timer. onCreate fills the counters through loadPreferencesData
 * and checks them against remote config limits. If the splash is not skipped, resolveUserConsent
 * runs, and its callback starts the 8-second timer and handleAd. When the ad loads or fails,
 * canProceed runs the timer's finish step, which fills the progress bar and makes it clickable.
 * proceed then either shows the loaded interstitial or calls startTheApp, and a pause before any
 * ad is shown restarts the whole splash.
 */
package com.pelsanex.framework.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelsanex.framework.BuildConfig
import com.pelsanex.framework.R
import com.pelsanex.framework.ads.AdsHelper
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.subscription.SubscriptionHelper
import com.pelsanex.framework.ui.appsPromotions.PromoteAPI
import com.pelsanex.framework.ui.appsPromotions.PromoteAdapter
import com.pelsanex.framework.ui.appsPromotions.SpeedyGridLayoutManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get

class SplashActivity : AppCompatActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var adapter : PromoteAdapter
    /**
     * Assigned only after the skip check in onCreate. canProceed is reached only through the
     * consent callback, which runs after this assignment.
     */
    lateinit var timer : CountDownTimer
    /**
     * Set by onPause only while no ad is showing. It blocks proceed and makes onResume relaunch
     * the splash.
     */
    private var paused = false
    private var adShowed = false
    /**
     * True when the prefs held no lastOpenDate. It stops the non-debug skip and bypasses the
     * consent request.
     */
    private var firstOpen= false
    /**
     * Read from prefs only when the last open was today; otherwise it stays 0 because the stored
     * count was just reset.
     */
    internal var interstitialToday = 0L
    /**
     * Counts opens after the first one today. The first open of a day stores 0, the second stores
     * 1, and so on.
     */
    private var openToday = 0L
    private var interstitialAd: InterstitialAd? = null
    /**
     * Guards proceed so the ad or the app start happens at most once per instance.
     */
    internal var proceeded = false
    /**
     * Starts false, and proceed shows the interstitial only when it is true.
     */
    internal var shouldShow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sticky immersive fullscreen flags are combined and applied before the layout is set.
        var flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        window.decorView.systemUiVisibility = flags
        setContentView(R.layout.activity_splash)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("app_open",null)
        loadPreferencesData()
        // && binds tighter than ||, so the debug skip applies even on first open, while the remote
        // config checks apply only when firstOpen is false. Example:
        // skip_interstitials_at_startup_per_day = 1 and openToday = 0 gives 0 < 1, so the first
        // open of a day skips the splash.
        if((PelsaNexConfig.skipSplashWhenDebug && BuildConfig.DEBUG) ||
            ((interstitialToday >= FirebaseRemoteConfig.getInstance()["interstitial_at_startup_per_day"].asLong() &&
                    FirebaseRemoteConfig.getInstance()["splash_skip_if_no_ad"].asBoolean()) ||
            (openToday < FirebaseRemoteConfig.getInstance()["skip_interstitials_at_startup_per_day"].asLong() ||
                    SubscriptionHelper.lastPremium)) && !firstOpen){
            startTheApp()
            return
        }
        findViewById<ImageView>(R.id.logo_splash).setImageResource(R.drawable.logo)

        val startTime : Long = System.currentTimeMillis()
        // Runs for 8000 ms and ticks every 10 ms; onFinish is the point where proceeding becomes
        // possible.
        timer = object: CountDownTimer(8000L, 10) {
            // Callback function, fired on regular interval
            override fun onTick(millisUntilFinished: Long) {
                // Maps elapsed time against 5000 ms onto a 0–1000 scale, so 2500 ms elapsed gives
                // progress 500.
                findViewById<LinearProgressIndicator>(R.id.proceed_progress_button).progress = (((8000L - millisUntilFinished).toFloat() / 5000L) * 1000).toInt()
            }

            // Also called directly by canProceed. It animates from the current progress to 1000
            // over 100 ms, turns the label white and only then attaches the click listener.
            override fun onFinish() {
                val anim = ProgressBarAnimation(findViewById(R.id.proceed_progress_button),
                    findViewById<LinearProgressIndicator?>(R.id.proceed_progress_button).progress.toFloat(),
                    1000f)
                anim.duration = 100
                findViewById<LinearProgressIndicator>(R.id.proceed_progress_button).startAnimation(anim)
                findViewById<MaterialTextView>(R.id.label_progress_proceed).setTextColor(ContextCompat.getColor(this@SplashActivity, R.color.color_white))
                findViewById<LinearProgressIndicator>(R.id.proceed_progress_button).setOnClickListener(ProgressClickListener(this@SplashActivity))
            }
        }
        // The timer and the ad request start only after consent is resolved, whether it succeeds,
        // fails or is skipped.
        resolveUserConsent {
            timer.start()
            handleAd()
        }
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = SpeedyGridLayoutManager(this, 2 )
        adapter = PromoteAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter.notifyDataSetChanged()
        // The isFinishing check avoids touching views after startTheApp has finished the activity.
        // A null result becomes an empty list, and the jump to the last item followed by a delayed
        // smooth scroll to 0 makes the list visibly scroll.
        PromoteAPI.getPromotedApplications( this) {promoteData ->
            if(isFinishing) return@getPromotedApplications
            adapter.promoteList = promoteData ?: listOf()
            findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(adapter.promoteList.size-1)
            adapter.notifyDataSetChanged()
            Handler().postDelayed({
                findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(0)
            }, 300)
        }
    }
    /**
     * Linear interpolation of the progress value; going from 400 to 1000, interpolatedTime 0.5
     * sets 700.
     */
    class ProgressBarAnimation(private val progressBar: ProgressBar,
                                       private val from: Float,
                                       private val to: Float
    ) : Animation() {
        override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
            super.applyTransformation(interpolatedTime, transformation)
            val value = from + (to - from) * interpolatedTime
            progressBar.progress = value.toInt()
        }
    }
    /**
     * Day numbers are whole UTC days since the epoch, from millis divided by 86,400,000. All edits
     * are collected in one editor and written once by apply at the end.
     */
    private fun loadPreferencesData() {
        val sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        firstOpen = !sharedPreferences.contains("lastOpenDate")
        val today = System.currentTimeMillis() / 86_400_000
        // 0 means the value is unset, so the first run stores today as the install day.
        val installDate = sharedPreferences.getLong("installDate", 0L).run {
            if (this == 0L) {
                editor.putLong("installDate", today)
                today
            } else this
        }
        val daysSinceInstall = today - installDate

        val lastOpen = sharedPreferences.getLong("lastOpenDate", 0L)
        // Same day: the interstitial count is kept and the open count is incremented.
        if (lastOpen == today) {
            interstitialToday = sharedPreferences.getLong("interstitialToday", 0L)
            openToday = sharedPreferences.getLong("openToday", 0L) + 1
            editor.putLong("openToday", openToday)
        } else if(lastOpen == today - 1 || lastOpen == 0L) {
            if(sharedPreferences.getBoolean("continuousStart", true) && daysSinceInstall in 1L..4L) {
                FirebaseAnalytics.getInstance(this).logEvent("continuous_use_day_${daysSinceInstall+1}", null)
            }
            editor.putLong("interstitialToday", 0)
            editor.putLong("openToday", 0)
        } else {
            editor.putBoolean("continuousStart", false)
            editor.putLong("interstitialToday", 0)
            editor.putLong("openToday", 0)
        }
        editor.putLong("lastOpenDate", today)
        val globalOpenCount = sharedPreferences.getInt("globalOpenCount", 0) + 1
        // Only the first five opens log app_open_1 through app_open_5; the counter itself keeps
        // growing.
        if(globalOpenCount < 6) {
            FirebaseAnalytics.getInstance(this).logEvent("app_open_${globalOpenCount}", null)
        }
        editor.putInt("globalOpenCount", globalOpenCount)
        editor.apply()
    }
    /**
     * Writes the stored count plus one without changing the field; proceed shows the ad at most
     * once per instance.
     */
    private fun interstitialShown() {
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("interstitialToday", interstitialToday + 1).apply()
    }
    internal fun proceed(){
        if(!paused && !proceeded) {
            proceeded = true
            Log.d("Splash screen","Proceeding")
            // All three conditions must hold; otherwise the app starts without an ad.
            if(shouldShow && AdsHelper.shouldShow() && interstitialAd != null) {
                Log.d("Splash screen","Ad showing")
                adShowed = true
                interstitialAd!!.show(this)
            } else {
                startTheApp()
            }
        }
    }

    /**
     * Reachable from the skip path before the timer exists, which works because firebaseAnalytics
     * is set before the skip check.
     */
    private fun startTheApp() {
        Log.d("Splash screen", "Proceeded")
        startActivity(Intent(this, PelsaNexConfig.firstActivity))
        firebaseAnalytics.logEvent("splash_screen_ended", Bundle().apply { putBoolean("ad_showed", adShowed) })
        finish()
    }

    /**
     * Cancelling first keeps the timer from firing onFinish a second time. Calling onFinish
     * directly makes the bar clickable as soon as the ad request settles instead of after 8 s.
     */
    internal fun canProceed() {
        timer.cancel()
        timer.onFinish()
    }
    /**
     * A show failure and a dismissal both start the app; only a successful show increments the
     * daily interstitial count.
     */
    private val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            startTheApp()
            firebaseAnalytics.logEvent("startup_interstitial_closed", null)
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            interstitialShown()
            firebaseAnalytics.logEvent("startup_interstitial_showed", null)
        }

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            startTheApp()
            firebaseAnalytics.logEvent("startup_interstitial_closed", null)
        }

        override fun onAdImpression() {
            super.onAdImpression()
            firebaseAnalytics.logEvent("startup_interstitial_impression", null)
        }
    }
    private fun handleAd() {
        // Without an ad unit id, proceeding is enabled immediately and neither the ad request nor
        // the remote config fetch is made.
        if(PelsaNexConfig.interstitialAdUnitId == null) {
            canProceed()
            return
        }
        InterstitialAd.load(this, PelsaNexConfig.interstitialAdUnitId!!, AdRequest.Builder().build(),object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                super.onAdLoaded(interstitialAd)
                this@SplashActivity.interstitialAd = interstitialAd
                this@SplashActivity.interstitialAd!!.fullScreenContentCallback = fullScreenContentCallback
                canProceed()
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                canProceed()
            }
        })
        // The fetch activates new values only for later checks, because onCreate has already read
        // the current ones.
        FirebaseRemoteConfig.getInstance().let {
            it.fetchAndActivate()
                .addOnCompleteListener( RemoteConfigFetchListener(it, this) )
        }
    }

    override fun onPause() {
        super.onPause()
        // The pause caused by showing the interstitial is excluded, so returning from the ad does
        // not restart the splash.
        if(!adShowed) paused = true
        Log.d("Splash screen", "Activity paused")
    }

    override fun onResume() {
        super.onResume()
        Log.d("Splash screen", "Activity resumed")
        // Relaunching runs onCreate again, which reloads the preferences and counts another open.
        if(paused) {
            Log.d("Splash screen", "Activity restarted")
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }
    private fun resolveUserConsent(onConsentGet: () -> Unit) {
        // On first open no consent request is made and the flow continues at once.
        if (firstOpen) {
            onConsentGet.invoke()
            return
        }
        // Create a ConsentRequestParameters object.
        val consentInformation = UserMessagingPlatform.getConsentInformation(this)
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        // Success is handed to ConsentUpdateListener; on failure the callback still runs, so the
        // splash goes on without consent info.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            ConsentUpdateListener(consentInformation, this, onConsentGet),
            object : ConsentInformation.OnConsentInfoUpdateFailureListener {
                override fun onConsentInfoUpdateFailure(formError: FormError) {
                    onConsentGet.invoke()
                }
            })
    }
    /**
     * The form is shown only when the status is REQUIRED and the activity is not finishing, with
     * ConsentDismissedListener wrapping the callback. Other statuses continue at once, and a load
     * failure shows a toast before continuing.
     */
    internal fun showConsentForm(information: ConsentInformation, onConsentGet: () -> Unit) {
        UserMessagingPlatform.loadConsentForm(
            this,
            object: UserMessagingPlatform.OnConsentFormLoadSuccessListener {
                override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
                    if(information.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                        if(!isFinishing) consentForm.show(this@SplashActivity, ConsentDismissedListener(onConsentGet))
                    } else {
                        onConsentGet.invoke()
                    }
                }
            },
                    object : UserMessagingPlatform.OnConsentFormLoadFailureListener {
                override fun onConsentFormLoadFailure(formError: FormError) {
                    Toast.makeText(this@SplashActivity,"Consent form error: ${formError.message}", Toast.LENGTH_SHORT).show()
                    onConsentGet.invoke()
                }
            }
        )
    }
}
