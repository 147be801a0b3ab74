// Stand-in for the User Messaging Platform request parameters (not served by any registry): kept
// only so callers can build them; the stand-in does not read them.
package com.google.android.ump

class ConsentRequestParameters private constructor() {

    @Suppress("UNUSED_PARAMETER")
    class Builder {
        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean): Builder = this

        fun setConsentDebugSettings(consentDebugSettings: ConsentDebugSettings): Builder = this

        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}
