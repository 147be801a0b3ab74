// Stand-in for Firebase Analytics (not served by any registry): events and screens are only
// written to Logcat under the tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        if (params == null) {
            Log.i(TAG, "logEvent $name")
        } else {
            Log.i(TAG, "logEvent $name ${describe(params)}")
        }
    }

    fun setCurrentScreen(activity: Activity, screenName: String?, classOverride: String?) {
        Log.i(TAG, "setCurrentScreen $screenName")
    }

    /**
     * Keys in sorted order, e.g. {ad_showed=true, app_rating_selected=4}.
     */
    @Suppress("DEPRECATION")
    private fun describe(bundle: Bundle): String =
        bundle.keySet().sorted().joinToString(", ", "{", "}") { "$it=${bundle.get(it)}" }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics {
            if (instance == null) instance = FirebaseAnalytics()
            return instance!!
        }
    }
}
