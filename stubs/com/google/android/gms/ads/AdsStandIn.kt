// Stand-in switch for the Google Mobile Ads SDK (not served by any registry): no ad server is
// reached. Every load answers "no fill" unless a test's own call sets AdsStandIn.fill = true; the
// app never sets it. Answers are posted to the main looper, never given inside load().
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

object AdsStandIn {
    /** Read when a load is requested: true answers with a fresh ad, false with no fill. */
    @JvmStatic
    var fill: Boolean = false
}

internal fun postToMainLooper(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

internal fun noFillError(): LoadAdError = LoadAdError(3, "No fill.", "com.google.android.gms.ads")
