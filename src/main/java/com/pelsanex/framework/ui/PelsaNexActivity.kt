/*
 * Base activity that adds Firebase analytics, the app theme, a chain of startup dialogs, an
 * optional exit dialog and an optional resume dialog with an interstitial ad to the activity
 * lifecycle. onCreate gets the analytics instance and applies the application's current theme.
 * Only the class configured as the first activity then runs the update, survey and rate dialogs,
 * each started from the previous one's callback, and logs the main-screen event last. onPause and
 * onResume share the wasPaused flag: onPause sets it only when the app has gone to the background,
 * and onResume reads it, then clears it.
 */
package com.pelsanex.framework.ui

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelsanex.framework.ads.AdsHelper
import com.pelsanex.framework.app.PelsaNexApplication
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.firebase.UpdateChecker
import com.pelsanex.framework.internal.utils.isApplicationInBackground
import com.pelsanex.framework.subscription.SubscriptionHelper
import com.pelsanex.framework.ui.dialogs.ExitDialog
import com.pelsanex.framework.ui.dialogs.ResumeDialog
import com.pelsanex.framework.ui.dialogs.SurveyDialog
import com.pelsanex.framework.ui.dialogs.ratedialog.RateDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get

/**
 * Subclasses choose through the constructor whether the resume dialog and the back-press exit
 * dialog are used; both are off by default.
 */
open class PelsaNexActivity(
        private val resumeDialogEnabled: Boolean = false,
        private val exitDialogEnabled: Boolean = false,
) : AppCompatActivity() {

    /**
     * Null until onCreate; logEvent uses a safe call, so events logged before then are not sent.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var wasPaused = false
    /**
     * Starts at 0, so on the first qualifying resume the time check passes; it is per instance and
     * is updated only from the resume dialog.
     */
    private var lastInterstitialAdShowedMillis: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        PelsaNexApplication.instance.currentTheme?.apply {
            setTheme(themeStyle)
        }

        // Compares class objects, so only the configured entry activity starts the dialog chain,
        // and it does so on each of its onCreate calls.
        if (PelsaNexConfig.firstActivity == this.javaClass) {
            startMainActivityFlow()
        }
    }

    private fun startMainActivityFlow() {
        UpdateChecker.showUpdateDialogIfNeeded(this) {
            SurveyDialog(this).show {
                RateDialog(this).showIfMeetsConditions {
                    logMainScreenOpened()
                }
            }
        }
    }

    open fun logMainScreenOpened() = logEvent("main_screen_opened")

    fun logEvent(eventName: String, bundle: Bundle? = Bundle()) =
        firebaseAnalytics?.logEvent(eventName, bundle)

    override fun onBackPressed() {
        // With the exit dialog off, the default back behaviour runs at once; otherwise it runs
        // only from the dialog's callback.
        if (!exitDialogEnabled) return super.onBackPressed()

        ExitDialog(this, AdsHelper.getNativeAd()) {
            super.onBackPressed()
        }.show()
    }

    override fun onPause() {
        super.onPause()

        if (isApplicationInBackground(this@PelsaNexActivity)) {
            wasPaused = true
        }
    }

    override fun onResume() {
        super.onResume()

        logEvent("${javaClass.simpleName}Opened")

        val frequency = FirebaseRemoteConfig.getInstance()["resume_dialog_freq_mins"].asLong().toInt()
        // With resume_dialog_freq_mins at 5 the threshold is 60 * 1000 * 5 = 300000 ms, so the
        // dialog shows only after a return from the background, for users without premium, and
        // more than five minutes after the last interstitial shown here.
        if (resumeDialogEnabled && wasPaused && !SubscriptionHelper.hasPremium() && System.currentTimeMillis() - lastInterstitialAdShowedMillis > 60 * 1000 * frequency) {
            ResumeDialog(this).show {
                // The timestamp moves only when showInterstitial returns true.
                if (AdsHelper.showInterstitial(this)) lastInterstitialAdShowedMillis = System.currentTimeMillis()
            }
        }
        // Cleared on every resume, so one trip to the background can trigger the dialog at most
        // once.
        wasPaused = false

        this.getSharedPreferences("shared_pelsanex_bar", Context.MODE_PRIVATE)
                .edit().putBoolean("pelsanex_active", false).apply()
    }
}
