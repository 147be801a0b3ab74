// Stand-in for the AppsFlyer attribution SDK (not served by any registry): init and start are only
// written to Logcat under the tag "AppsFlyer"; no attribution data ever arrives.
package com.appsflyer

import android.content.Context
import android.util.Log

class AppsFlyerLib private constructor() {

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        Log.i(TAG, "init")
        return this
    }

    fun start(context: Context) {
        Log.i(TAG, "start")
    }

    companion object {
        private const val TAG = "AppsFlyer"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
