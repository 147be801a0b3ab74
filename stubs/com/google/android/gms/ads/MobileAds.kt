// Stand-in for the Google Mobile Ads SDK entry point (not served by any registry): initializing
// only reports completion, posted to the main looper.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        postToMainLooper { listener.onInitializationComplete(InitializationStatus()) }
    }
}
