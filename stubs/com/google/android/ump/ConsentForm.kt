// Stand-in for the User Messaging Platform consent form (not served by any registry): loaded only
// while a test has set ConsentStandIn.required; show() counts the showing in
// ConsentStandIn.formsShown and reports the form dismissed without an error.
package com.google.android.ump

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentForm internal constructor() {

    fun show(activity: Activity, onConsentFormDismissedListener: OnConsentFormDismissedListener) {
        ConsentStandIn.formsShown++
        Handler(Looper.getMainLooper()).post { onConsentFormDismissedListener.onConsentFormDismissed(null) }
    }

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}
