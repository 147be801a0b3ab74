// Stand-in for the User Messaging Platform consent SDK (not served by any registry): loading a form
// succeeds while a test has set ConsentStandIn.required and fails otherwise (posted to the main
// looper).
package com.google.android.ump

import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {

    private val consentInformation = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    @JvmStatic
    fun loadConsentForm(
        context: Context,
        successListener: OnConsentFormLoadSuccessListener,
        failureListener: OnConsentFormLoadFailureListener
    ) {
        Handler(Looper.getMainLooper()).post {
            if (ConsentStandIn.required) successListener.onConsentFormLoadSuccess(ConsentForm())
            else failureListener.onConsentFormLoadFailure(FormError(3, "No consent form available."))
        }
    }

    interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(consentForm: ConsentForm)
    }

    interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(formError: FormError)
    }
}
