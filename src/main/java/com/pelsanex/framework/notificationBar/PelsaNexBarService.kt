/*
 * A foreground service that posts the ongoing notification bar. On the start action it checks
 * PelsaNexBar.isEnabled again, so a stale start does nothing. If the bar is on, it creates the
 * channel and builds a RemoteViews notification whose six buttons each send a different action to
 * BarActionActivity and whose body opens PelsaNexConfig.firstActivity. When the app's task is
 * removed, onTaskRemoved sets an alarm that sends the start action again about 100 ms later.
 */
package com.pelsanex.framework.notificationBar

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.pelsanex.framework.R
import com.pelsanex.framework.app.PelsaNexConfig

class PelsaNexBarService : Service() {
	private lateinit var status: Notification

	override fun onBind(intent: Intent): IBinder? {
		return null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		when (intent?.action) {
			"com.pelsanex.framework.notificationBar.action.startforeground" -> {
				if (PelsaNexBar.isEnabled(this)) {
					createNotificationChannel()
					showNotification()
					// START_STICKY asks the system to recreate the service if it is killed, while
					// the disabled branch returns without calling startForeground.
					return START_STICKY
				} else {
					return START_NOT_STICKY
				}
			}
			"com.pelsanex.framework.notificationBar.action.stopforeground" -> {
				stopForeground(true)
				stopSelf()
			}
		}
		// The stop action, an unknown action and a null intent all reach this return.
		return START_NOT_STICKY
	}

	override fun onTaskRemoved(rootIntent: Intent?) {
		val restartServiceIntent = Intent(applicationContext, PelsaNexBarService::class.java).also {
			it.setPackage(packageName)
			// The start action, so the restarted service shows the bar again if it is still on.
			it.action = "com.pelsanex.framework.notificationBar.action.startforeground"
		}

		val restartServicePendingIntent: PendingIntent =
			PendingIntent.getService(applicationContext, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT)
		// The alarm is not repeating and the PendingIntent is FLAG_ONE_SHOT, so each task removal
		// schedules exactly one restart.
		val alarmService: AlarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		// ELAPSED_REALTIME does not wake the device, so the restart can be held back until the
		// device is awake.
		alarmService.set(
			AlarmManager.ELAPSED_REALTIME,
			SystemClock.elapsedRealtime() + 100,
			restartServicePendingIntent
		)
	}


	private fun showNotification() {
		val views = RemoteViews(packageName, R.layout.notification_bar)
		val notificationIntent = Intent(this, PelsaNexConfig.firstActivity)
		notificationIntent.action = "com.pelsanex.framework.notificationBar.action.main"
		notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
		// Tapping the notification body opens the app's first screen in a fresh task, clearing
		// any existing one.
		val contentPendingIntent = PendingIntent.getActivity(
			this, 0,
			notificationIntent, 0
		)

		// Currency Converter Action
		views.setOnClickPendingIntent(R.id.button1, getIntentForAction("com.pelsanex.framework.notificationBar.action.cc"))

		// Image To Pdf Action
		views.setOnClickPendingIntent(R.id.button2, getIntentForAction("com.pelsanex.framework.notificationBar.action.pdf"))

		// Weight Tracker Action
		views.setOnClickPendingIntent(R.id.button3, getIntentForAction("com.pelsanex.framework.notificationBar.action.wt"))

		// Camera Action
		views.setOnClickPendingIntent(R.id.button4, getIntentForAction("com.pelsanex.framework.notificationBar.action.camera"))

		// Search Action
		views.setOnClickPendingIntent(R.id.button5, getIntentForAction("com.pelsanex.framework.notificationBar.action.search"))

		// Settings Action
		views.setOnClickPendingIntent(R.id.button6, getIntentForAction("com.pelsanex.framework.notificationBar.action.settings"))

		val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
		notificationBuilder.setSmallIcon(R.drawable.icon_bar)
		status = notificationBuilder.build()
		// The custom RemoteViews is set on the already-built notification, in place of the
		// builder's default content layout.
		status.contentView = views
		// This assignment replaces every flag that build() set, leaving only ONGOING_EVENT so the
		// user cannot swipe the bar away.
		status.flags = Notification.FLAG_ONGOING_EVENT
		status.contentIntent = contentPendingIntent
		// Id 101 stays the same on each start, so a repeated start updates the one notification
		// instead of adding another.
		startForeground(101, status)
	}

	private fun getIntentForAction(action:String): PendingIntent {
		val intent = Intent(this, BarActionActivity::class.java)
		intent.action = action
		// Every button uses request code 0 and differs only by action. Intent.filterEquals
		// compares actions, so each button still gets its own PendingIntent.
		return PendingIntent.getActivity(this,0, intent, 0)
	}

	private fun createNotificationChannel() {
		// Notification channels exist only from API 26; below that the builder's channel id is not
		// used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val serviceChannel = NotificationChannel(
				NOTIFICATION_CHANNEL_ID,
				"Foreground Service Channel",
				NotificationManager.IMPORTANCE_DEFAULT
			)
			val manager = getSystemService(NotificationManager::class.java)
			// Creating a channel that already exists has no further effect, so this can run on
			// every start.
			manager!!.createNotificationChannel(serviceChannel)
		}
	}

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel"
    }
}
