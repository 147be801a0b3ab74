/*
 * Tests the notification bar and push messages under Robolectric. Turning the bar on starts
 * PelsaNexBarService, which posts foreground notification 101. The notification's body opens
 * MainActivity, and each of its six buttons goes through BarActionActivity, which forwards to the
 * target and finishes. The settings switch and the bar link drive the same on/off state, and
 * MessagingService posts a notification only when a message carries both a title and a body.
 */
package com.pelmelio.imagetopdf

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.firebase.messaging.RemoteMessage
import com.pelmelio.imagetopdf.ui.main.MainActivity
import com.pelsanex.framework.R
import com.pelsanex.framework.firebase.MessagingService
import com.pelsanex.framework.notificationBar.BarActionActivity
import com.pelsanex.framework.notificationBar.PelsaNexBar
import com.pelsanex.framework.notificationBar.PelsaNexBarService
import com.pelsanex.framework.notificationBar.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the service with flags 0 and start id 1, and returns the instance so its shadow can
     * be read.
     */
    private fun startBarService(intent: Intent) =
        Robolectric.buildService(PelsaNexBarService::class.java, intent).create().startCommand(0, 1).get()

    /** Action, data and target class of an intent, e.g. "android.intent.action.VIEW https://x.example/". */
    private fun describe(intent: Intent) =
        listOfNotNull(intent.action, intent.dataString, intent.component?.className?.substringAfterLast('.')).joinToString(" ")

    @Test
    fun barShowsSixActionsThatEachOpenTheirTargetAndItsBodyOpensTheApp() {
        PelsaNexBar.setEnabled(app, true)
        // Enabling the bar queues a start of the service; the test then runs that same intent
        // itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(PelsaNexBarService::class.java.name, start.component!!.className)
        val service = startBarService(start)
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        notification.contentIntent.send()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The body opens the main screen as a fresh task, clearing any existing one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        // Inflates the notification's RemoteViews so that the buttons' pending intents can be
        // clicked.
        val bar = notification.contentView.apply(app, FrameLayout(app))

        val opened = listOf(R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6).map { id ->
            bar.findViewById<android.view.View>(id).performClick()
            val action = shadowOf(app).nextStartedActivity
            assertEquals(BarActionActivity::class.java.name, action.component!!.className)
            // BarActionActivity finishes during setup after starting the real target, which the
            // next started activity returns.
            val trampoline = Robolectric.buildActivity(BarActionActivity::class.java, action).setup().get()
            assertTrue(trampoline.isFinishing)
            // The text after the action's last dot names the button, as in "pdf:
            // android.intent.action.MAIN SplashActivity".
            action.action!!.substringAfterLast('.') + ": " + describe(shadowOf(app).nextStartedActivity)
        }
        assertEquals(listOf(
            "cc: android.intent.action.VIEW https://app-a.example/open",
            "pdf: android.intent.action.MAIN SplashActivity",
            "wt: android.intent.action.VIEW https://app-d.example/open",
            "camera: android.media.action.STILL_IMAGE_CAMERA",
            "search: android.intent.action.WEB_SEARCH",
            "settings: SettingsPreferences"
        ), opened)
    }

    @Test
    fun barFollowsTheLinkAndTheSettingsSwitch() {
        shadowOf(app).nextStoppedService // the Application's start-up sync of the (off) bar
        // The bar link, opened as a browsable VIEW, resolves to BarActionActivity, which turns the
        // bar on and starts the service.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("imagetopdf://calconbar")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(BarActionActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertTrue(Robolectric.buildActivity(BarActionActivity::class.java, link).setup().get().isFinishing)
        assertTrue(PelsaNexBar.isEnabled(app))
        val start = shadowOf(app).nextStartedService
        assertEquals(PelsaNexBarService::class.java.name, start.component!!.className)

        val settings = Robolectric.buildActivity(SettingsPreferences::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.pelsanex_settings) as PreferenceFragmentCompat
        val switch = fragment.findPreference<SwitchPreferenceCompat>("pelsanex_bar")!!
        assertTrue(switch.isChecked)
        // Turning the switch off disables the bar and stops the service.
        switch.performClick()
        assertFalse(switch.isChecked)
        assertFalse(PelsaNexBar.isEnabled(app))
        assertEquals(PelsaNexBarService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A start request arriving after the bar was turned off shows nothing.
        assertNull(shadowOf(startBarService(start)).lastForegroundNotification)
    }

    @Test
    fun pushMessagesWithTitleAndBodyPostNotifications() {
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // Title and body may come in the data map or in the notification payload; the two messages
        // without a body post nothing, so only 2 of the 4 appear.
        service.onMessageReceived(RemoteMessage(data = mapOf("title" to "Sale", "body" to "Half price")))
        service.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("News", "Version 2")))
        service.onMessageReceived(RemoteMessage(data = mapOf("title" to "No body")))
        service.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("No body", null)))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(setOf("Sale: Half price", "News: Version 2"), posted.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }.toSet())
        assertEquals(2, posted.size)
    }
}
