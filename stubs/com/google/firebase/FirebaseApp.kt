// Stand-in for the Firebase core SDK (not served by any registry): initializeApp only hands back
// one app object per process; there is no backend behind it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {

    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            if (instance == null) instance = FirebaseApp()
            return instance
        }
    }
}
