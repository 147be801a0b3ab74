/*
 * Shows a blocking resume prompt built from the dialog_resume layout, where the caller's callback
 * runs only when the resume button is tapped, after which the dialog closes.
 */
package com.pelsanex.framework.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.pelsanex.framework.R

class ResumeDialog(context: Context) {
    private val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_resume, null)
    private val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context).setView(dialogView)

    fun show(onResume: () -> Unit) {
        val dialog = dialogBuilder.show()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.window!!.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialogView.findViewById<TextView>(R.id.resume_button).setOnClickListener { view: View? ->
            onResume()
            dialog.dismiss()
        }
    }

}
