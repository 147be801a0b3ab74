/*
 * Keeps the notification bar's on/off state in the private "calconbar" preferences under
 * "isEnabled", which defaults to false, and keeps the foreground service in step with it.
 * initialize re-applies the saved state. setEnabled saves the new value, starts or stops
 * PelsaNexBarService, then logs an analytics event.
 */
package com.pelsanex.framework.notificationBar

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.google.firebase.analytics.FirebaseAnalytics

object PelsaNexBar {

	fun initialize(context: Context) {
		updateVisibility(context, isEnabled(context))
	}

	fun isEnabled(context: Context): Boolean {
		val prefs = context.getSharedPreferences("calconbar", Context.MODE_PRIVATE)
		return prefs.getBoolean("isEnabled", false)
	}

	fun setEnabled(context: Context, enabled: Boolean) {
		val prefs = context.getSharedPreferences("calconbar", Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so the
        // service's isEnabled check in onStartCommand sees the new state.
        prefs.edit().putBoolean("isEnabled", enabled).apply()
		updateVisibility(context, enabled)

		val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
		firebaseAnalytics.logEvent(if(enabled) "calconbar_enabled" else "calconbar_disabled", null)
	}

	private fun updateVisibility(context: Context, enabled: Boolean) {
		if(enabled) {
			val serviceIntent = Intent(context, PelsaNexBarService::class.java)
			serviceIntent.action = "com.pelsanex.framework.notificationBar.action.startforeground"
			ContextCompat.startForegroundService(context, serviceIntent)
		} else {
			val serviceIntent = Intent(context, PelsaNexBarService::class.java)
			context.stopService(serviceIntent)
		}
	}
}
