// Stand-in for the User Messaging Platform debug settings (not served by any registry): kept only
// so callers can build them; the stand-in does not read them.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor() {

    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context) {
        fun setForceTesting(forceTesting: Boolean): Builder = this

        fun setDebugGeography(debugGeography: Int): Builder = this

        fun build(): ConsentDebugSettings = ConsentDebugSettings()
    }

    object DebugGeography {
        const val DEBUG_GEOGRAPHY_EEA = 1
    }
}
