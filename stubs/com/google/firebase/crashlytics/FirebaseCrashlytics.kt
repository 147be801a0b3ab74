// Stand-in for Firebase Crashlytics (not served by any registry): recorded exceptions are only
// written to Logcat under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun recordException(e: Throwable) {
        Log.e(TAG, "recordException $e", e)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
