/*
 * Relays taps from the notification bar's buttons without showing any screen of its own. Each
 * button's PendingIntent starts this activity with its own action string. onCreate maps that
 * action to a web search, the still-image camera, another app's launch intent or a fallback page,
 * or the settings screen. It then calls parseIntent and finishes at once. parseIntent also runs
 * from onNewIntent and turns the bar on when the intent's data string ends with "calconbar". Each
 * launch is wrapped in try/catch, so an action with no handler only prints a stack trace.
 */
package com.pelsanex.framework.notificationBar

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity

class BarActionActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		when (intent.action) {
			"com.pelsanex.framework.notificationBar.action.search" -> {
				try {
					val searchIntent = Intent(Intent.ACTION_WEB_SEARCH)
					// NEW_TASK starts the search app in its own task rather than in this one,
					// which is about to finish.
					searchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
					startActivity(searchIntent)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
			"com.pelsanex.framework.notificationBar.action.cc" -> {
				openAction("com.pelmelio.currencyconverter", "https://app-a.example/open")
			}
			"com.pelsanex.framework.notificationBar.action.sc" -> {
				openAction("com.pelsanex.scientificcalculator", "https://app-b.example/open")
			}
			"com.pelsanex.framework.notificationBar.action.pdf" -> {
				openAction("com.pelmelio.imagetopdf", "https://app-c.example/open")
			}
			"com.pelsanex.framework.notificationBar.action.wt" -> {
				openAction("com.pelsanex.bmiweighttracker", "https://app-d.example/open")
			}
			"com.pelsanex.framework.notificationBar.action.camera" -> {
				try {
					val cameraIntent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
					cameraIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
					startActivity(cameraIntent)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
			"com.pelsanex.framework.notificationBar.action.settings" -> {
				try {
					val settingsIntent = Intent(this, SettingsPreferences::class.java)
					startActivity(settingsIntent)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		}

		// This runs after the action branch, so a matching data string enables the bar whatever
		// the action is, and even when there is none.
		parseIntent(intent)
		// Finishing here keeps this activity off screen, since it only relays the tap.
		finish()
	}

	/**
	 * Opens the installed app for appPackage. If the package has no launch intent, it views url in
	 * whatever handles it instead. Failures are only logged.
	 */
	private fun openAction(appPackage: String, url: String) {
		try {
			var goToIntent: Intent?
			goToIntent = packageManager.getLaunchIntentForPackage(appPackage)
			if (goToIntent == null) {
				goToIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
				// Only the fallback view intent gets NEW_TASK; the launch intent from
				// PackageManager is started as returned.
				goToIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
			}
			startActivity(goToIntent)
		} catch (e: Exception) {
            e.printStackTrace()
		}
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		parseIntent(intent)
	}

	private fun parseIntent(intent: Intent?) {
		if (intent != null) {
			val data = intent.dataString
			if (data != null) {
				// Only the suffix is checked: a data string "x/calconbar" enables the bar, but
				// "x/calconbar/" does not. Nothing here turns the bar off.
				if (data.endsWith("calconbar")) PelsaNexBar.setEnabled(this, true)
			}
		}
	}
}
