package com.pelsanex.framework.ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import com.pelsanex.framework.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.button.MaterialButton

/**
 * Asks whether to leave the app. onExit runs only from the quit button; cancel just closes the
 * dialog.
 */
class ExitDialog(activity: Activity, private val nativeAd: NativeAd?, private val onExit: () -> Unit) {
    private val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_exit, null)
    private val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity).setView(dialogView)

    fun show() {
        // The ad row is hidden when no native ad was given.
        val adView = dialogView.findViewById<TemplateView>(R.id.ad_banner_exit_view)!!
        if (nativeAd != null) {
            adView.setNativeAd(nativeAd)
            adView.visibility = View.VISIBLE
        } else {
            adView.visibility = View.GONE
        }

        val dialog = dialogBuilder.show()
        dialogView.findViewById<MaterialButton>(R.id.quit_button)!!.setOnClickListener {
            dialog.dismiss()
            onExit()
        }
        dialogView.findViewById<MaterialButton>(R.id.cancel_button)!!.setOnClickListener {
            dialog.dismiss()
        }
    }
}
