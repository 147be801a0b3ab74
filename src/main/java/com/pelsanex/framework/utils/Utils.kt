package com.pelsanex.framework.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.TypedValue

object Utils {

    /**
     * Converts dp to pixels with the context's screen density.
     */
    fun toPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * Unwraps ContextWrappers until an Activity is found. Returns null when the chain holds none.
     */
    fun getActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
