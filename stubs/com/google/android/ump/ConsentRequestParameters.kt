// Stand-in for the User Messaging Platform request parameters (not served by any registry): kept
// only so callers can build them; the stand-in does not read them.
package com.google.android.ump

class ConsentRequestParameters private constructor(
    internal val tagForUnderAgeOfConsent: Boolean,
    internal val consentDebugSettings: ConsentDebugSettings?
) {

    class Builder {
        private var tagForUnderAgeOfConsent = false
        private var consentDebugSettings: ConsentDebugSettings? = null

        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean): Builder {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent
            return this
        }

        fun setConsentDebugSettings(consentDebugSettings: ConsentDebugSettings): Builder {
            this.consentDebugSettings = consentDebugSettings
            return this
        }

        fun build(): ConsentRequestParameters =
            ConsentRequestParameters(tagForUnderAgeOfConsent, consentDebugSettings)
    }
}
