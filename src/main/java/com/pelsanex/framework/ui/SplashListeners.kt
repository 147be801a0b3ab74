package com.pelsanex.framework.ui

import android.content.Context
import android.view.View

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get

/**
 * Decides whether the splash may show its startup interstitial. It runs whether the fetch
 * succeeded or not; after a failed fetch the values come from the defaults.
 */
class RemoteConfigFetchListener(
    private val remoteConfig: FirebaseRemoteConfig,
    private val splash: SplashActivity
) : OnCompleteListener<Boolean> {

    override fun onComplete(task: Task<Boolean>) {
        // The splash has already counted this launch, so the very first open reads 1.
        val firstOpen = splash.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .getInt("globalOpenCount", 0) == 1
        // Below the daily cap, and on the first open only when the first-open flag allows it.
        splash.shouldShow = splash.interstitialToday < remoteConfig["interstitial_at_startup_per_day"].asLong() &&
                (!firstOpen || remoteConfig["interstitial_at_startup_on_first_open"].asBoolean())
    }
}

/** Shows the consent form when one is available; otherwise the splash goes on at once. */
class ConsentUpdateListener(
    private val consentInformation: ConsentInformation,
    private val splash: SplashActivity,
    private val onConsentGet: () -> Unit
) : ConsentInformation.OnConsentInfoUpdateSuccessListener {

    override fun onConsentInfoUpdateSuccess() {
        if (consentInformation.isConsentFormAvailable) {
            splash.showConsentForm(consentInformation, onConsentGet)
        } else {
            onConsentGet.invoke()
        }
    }
}

/** A dismissed consent form lets the splash go on, whether or not the form reported an error. */
class ConsentDismissedListener(private val onConsentGet: () -> Unit) : ConsentForm.OnConsentFormDismissedListener {

    override fun onConsentFormDismissed(formError: FormError?) {
        onConsentGet.invoke()
    }
}

/** A tap on the finished progress bar leaves the splash. */
class ProgressClickListener(private val splash: SplashActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        splash.proceed()
    }
}
