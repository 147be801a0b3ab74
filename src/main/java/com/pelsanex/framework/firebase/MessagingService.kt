/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived takes the title and body from the data payload when it has any entries, and
 * otherwise from the notification payload. It passes them to showNotification, a Context extension
 * in the companion object. showNotification registers the channel on Android O and newer, then
 * builds and posts a notification that opens the app's launch activity when tapped.
 */
package com.pelsanex.framework.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Random

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            // A payload without a title or body makes a !! throw, and the catch below swallows it,
            // so no notification is shown for that message.
            if (remoteMessage.data.isEmpty()) {
                showNotification(remoteMessage.notification!!.title!!, remoteMessage.notification!!.body!!)
            } else showNotification(remoteMessage.data["title"]!!, remoteMessage.data["body"]!!)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    companion object {
        /**
         * Being an extension on Context, this runs here on the service itself, and any other
         * Context can call it too.
         */
        fun Context.showNotification(title: String, body: String) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // If the device is Oreo or newer, make a notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel =
                    NotificationChannel(
                        "firebaseNotifications",
                        "Push notifications",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                with(notificationChannel) {
                    description = "Our news"
                    enableLights(true)
                    lightColor = Color.BLUE
                    vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                }
                // Creating a channel whose id already exists does not reset its importance or
                // other user-visible settings, so repeating this on every message is harmless.
                manager.createNotificationChannel(notificationChannel)
            }
            // Now the notification builder
            val builder = NotificationCompat.Builder(this, "firebaseNotifications")
            // The small icon is the application icon declared in the manifest.
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val logo = appInfo.icon
            with(builder) {
                setAutoCancel(true)
                setDefaults(Notification.DEFAULT_ALL)
                setWhen(System.currentTimeMillis())
                setSmallIcon(logo)
                setContentTitle(title)
                setContentText(body)
                setContentInfo("Info")
                setContentIntent(
                    PendingIntent.getActivity(
                        this@showNotification, 0,
                        this@showNotification.packageManager.getLaunchIntentForPackage(
                            this@showNotification.applicationContext.packageName
                        ), 0
                    )
                )
            }
            // A random id gives each message its own notification, so a new push does not replace
            // an earlier one unless two ids happen to match.
            manager.notify((Random().nextInt()), builder.build())
        }
    }
}
