// Stand-in for the User Messaging Platform consent state (not served by any registry): an update
// always succeeds (posted to the main looper); a form is available and consent is required only
// while a test has set ConsentStandIn.required.
package com.google.android.ump

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentInformation internal constructor() {

    val isConsentFormAvailable: Boolean get() = ConsentStandIn.required

    val consentStatus: Int get() = if (ConsentStandIn.required) ConsentStatus.REQUIRED else ConsentStatus.NOT_REQUIRED

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        successListener: OnConsentInfoUpdateSuccessListener,
        failureListener: OnConsentInfoUpdateFailureListener
    ) {
        Handler(Looper.getMainLooper()).post { successListener.onConsentInfoUpdateSuccess() }
    }

    interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    object ConsentStatus {
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
    }
}
