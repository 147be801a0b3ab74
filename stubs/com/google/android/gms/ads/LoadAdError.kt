// Stand-in for the Google Mobile Ads SDK load error (not served by any registry).
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
