/*
 * Shows a one-time install-source survey whose four answer buttons each log a distinct Firebase
 * Analytics event, store a done flag in the "prefs" shared preferences and dismiss. show decides
 * whether to display it: a stored flag or a false remote config value skips straight to the
 * callback, otherwise the dialog appears. The layout is built in onCreate, which runs on the first
 * super.show(), and the dismiss listener set in show carries the callback after an answer.
 */
package com.pelsanex.framework.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.pelsanex.framework.R
import com.pelsanex.framework.app.PelsaNexConfig
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get

/**
 * Asks the user once how the app was found and logs the answer to Firebase Analytics.
 */
class SurveyDialog(context: Context) : AlertDialog(context) {
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_survey_dialog)
        window?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.layout_bg))

        // The non-breaking space keeps "or" and "Google" on one line when the button text wraps.
        findViewById<MaterialButton>(R.id.survey_search_on_google)!!
                .text = "I searched on Google or\u00A0Google Play Store for \"${PelsaNexConfig.appName}\" (or similar keyword)."

        findViewById<MaterialButton>(R.id.survey_search_on_google)!!
                .setOnClickListener {
                    firebaseAnalytics.logEvent("install_source_search", null)
                    surveyCompleted()
                }

        findViewById<MaterialButton>(R.id.survey_saw_add)!!
                .setOnClickListener {
                    firebaseAnalytics.logEvent("install_source_displayad", null)
                    surveyCompleted()
                }

        findViewById<MaterialButton>(R.id.survey_not_remember)!!
                .setOnClickListener {
                    firebaseAnalytics.logEvent("install_source_unknown", null)
                    surveyCompleted()
                }

        findViewById<MaterialButton>(R.id.survey_install_source_browse)!!
                .setOnClickListener {
                    firebaseAnalytics.logEvent("install_source_browse", null)
                    surveyCompleted()
                }

        // With cancel and outside taps off, this code closes the dialog only through
        // surveyCompleted, so the done flag is written before onDone runs.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    fun show(onDone: () -> Unit) {
        if (context
                        .getSharedPreferences("prefs", Context.MODE_PRIVATE)
                        .getBoolean("referrer_survey_done", false)) {
            onDone()
        } else {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            if (remoteConfig["install_source_survey"].asBoolean()) {
                super.show()
            } else {
                onDone()
            }
        }
        // This listener is registered in every branch but fires only on dismissal, so the skip
        // paths call onDone directly instead.
        setOnDismissListener { onDone() }
    }

    private fun surveyCompleted() {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("referrer_survey_done", true)
                .apply()
        // Dismissing triggers the listener set in show, which then calls onDone.
        dismiss()
    }
}
