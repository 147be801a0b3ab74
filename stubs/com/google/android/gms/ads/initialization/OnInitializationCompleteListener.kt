// Stand-in for the Google Mobile Ads SDK initialization callback (not served by any registry).
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
