// Stand-in for the Google Mobile Ads SDK reward (not served by any registry).
package com.google.android.gms.ads.rewarded

class RewardItem(val amount: Int, val type: String)
