// Stand-in for the native ad template view (not served by any registry): a frame that shows the
// given native ad's headline, or "Ad" when it has none.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var nativeAd: NativeAd? = null
        private set

    private val headlineView = TextView(context)

    init {
        addView(headlineView)
    }

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
        headlineView.text = nativeAd.headline ?: "Ad"
    }
}
