/*
 * Wraps Google's User Messaging Platform in two independent calls: one refreshes the consent
 * information and reports through a callback whether a consent form can be shown, and the other
 * loads a form and shows it on the given activity. Neither call keeps state in this object; every
 * result arrives later through listeners rather than as a return value.
 */
package com.pelsanex.framework.ads

import android.app.Activity
import android.widget.Toast
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Handles displaying consent form for EU users
 */
object AdsConsent {

    /**
     * The callback runs once per update request, with the library's own availability flag on
     * success and false on any failure, so callers get an answer either way.
     */
    fun isConsentFormAvailable(activity: Activity, onResult: (isFormAvailable: Boolean) -> Unit) {
        UserMessagingPlatform.getConsentInformation(activity).apply {
            requestConsentInfoUpdate(activity,  ConsentRequestParameters.Builder().apply {
                // Marks the user as not under the age of consent for this request.
                setTagForUnderAgeOfConsent(false)

                setConsentDebugSettings(ConsentDebugSettings.Builder(activity).apply {
                    setForceTesting(false)
                    setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                }.build())
            }.build(), object : ConsentInformation.OnConsentInfoUpdateSuccessListener {
                override fun onConsentInfoUpdateSuccess() {
                    // isConsentFormAvailable is read from the ConsentInformation receiver of
                    // apply, so it reflects the update that just finished.
                    onResult(isConsentFormAvailable)
                }
            }, object : ConsentInformation.OnConsentInfoUpdateFailureListener {
                override fun onConsentInfoUpdateFailure(formError: FormError) {
                    onResult(false)
                }
            })
        }
    }

    /**
     * Loads a new form on every call. The dismiss callback is empty, so closing the form triggers
     * nothing here, and a load failure only shows a short toast with the library's message.
     */
    fun openConsentForm(activity: Activity) {
        UserMessagingPlatform.loadConsentForm(activity, object : UserMessagingPlatform.OnConsentFormLoadSuccessListener {
            override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
                // The load is asynchronous, so the activity may already be finishing when it
                // completes; in that case neither the form nor the analytics event happens.
                if (!activity.isFinishing) {
                    consentForm.show(activity) { }
                    FirebaseAnalytics.getInstance(activity).logEvent("showed_consent_form", null)
                }
            }
        }, object : UserMessagingPlatform.OnConsentFormLoadFailureListener {
            override fun onConsentFormLoadFailure(formError: FormError) {
                Toast.makeText(activity, "Consent form error: " + formError.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

}
