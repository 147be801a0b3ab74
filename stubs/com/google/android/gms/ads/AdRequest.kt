// Stand-in for the Google Mobile Ads SDK ad request (not served by any registry): carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
