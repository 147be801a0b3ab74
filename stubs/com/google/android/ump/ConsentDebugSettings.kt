// Stand-in for the User Messaging Platform debug settings (not served by any registry): kept only
// so callers can build them; the stand-in does not read them.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor(
    internal val forceTesting: Boolean,
    internal val debugGeography: Int
) {

    class Builder(context: Context) {
        private var forceTesting = false
        private var debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED

        fun setForceTesting(forceTesting: Boolean): Builder {
            this.forceTesting = forceTesting
            return this
        }

        fun setDebugGeography(debugGeography: Int): Builder {
            this.debugGeography = debugGeography
            return this
        }

        fun build(): ConsentDebugSettings = ConsentDebugSettings(forceTesting, debugGeography)
    }

    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
        const val DEBUG_GEOGRAPHY_NOT_EEA = 2
    }
}
