/*
 * Tests the launch flow under Robolectric: the launcher intent opens SplashActivity, which may
 * show a consent form and a startup ad before moving to MainActivity, or finish at once. Each test
 * seeds the "prefs" preferences and the remote values, sets BillingStandIn, AdsStandIn and
 * ConsentStandIn, then checks the screens started, the counters stored and the analytics events
 * found in the log. reset() runs first so that switches, logs and remote values from an earlier
 * test do not carry over.
 */
package com.pelmelio.imagetopdf

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.ProductDetails
import com.google.android.gms.ads.AdsStandIn
import com.google.android.ump.ConsentStandIn
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelmelio.imagetopdf.ui.main.MainActivity
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.firebase.UpdateChecker
import com.pelsanex.framework.subscription.SubscriptionHelper
import com.pelsanex.framework.ui.SplashActivity
import com.pelsanex.framework.ui.activities.subscription.SubscriptionActivity
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.android.synthetic.main.activity_subscription.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    /**
     * Whole days since the epoch in UTC, the unit the stored date counters are compared in;
     * 86,400,000 is the number of milliseconds in a day.
     */
    private val today get() = System.currentTimeMillis() / 86_400_000

    @Before
    fun reset() {
        BillingStandIn.reset()
        AdsStandIn.fill = false
        ConsentStandIn.required = false
        ShadowLog.reset()
        activate()
        // This runs after activate(), because remoteValues sets this property and fetchAndActivate
        // runs while it is still set.
        System.clearProperty("firebase.remoteconfig.file")
    }

    /** Makes [values] the active remote values (nothing else remote). */
    private fun activate(vararg values: Pair<String, Any>) {
        remoteValues(*values)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the app from the launcher, as Android does. */
    private fun open(): Activity {
        // The assertion checks that the manifest's launcher entry is SplashActivity; setup() then
        // takes it through create, start and resume.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** Class names of the app's screens started since the last call (permission requests left out). */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }
        .mapNotNull { it.component?.className ?: it.dataString }.filter { !it.contains("permission") }.toList()

    /**
     * This is a prefix match, so an event name also matches longer names and the parameters that
     * follow it: "continuous_use_day" matches "continuous_use_day_3".
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("logEvent $event") }

    /**
     * The order is install date, last open date, opens today, interstitials today and global open
     * count; -1 marks a key that was never written.
     */
    private fun counters() = listOf("installDate", "lastOpenDate", "openToday", "interstitialToday")
        .map { prefs.getLong(it, -1) } + prefs.getInt("globalOpenCount", -1).toLong()

    @Test
    fun firstOpenProceedsToMainWhenTheAdHasAnswered() {
        assertEquals(MainActivity::class.java, PelsaNexConfig.firstActivity)
        assertEquals("imagetopdf", PelsaNexConfig.appScheme)
        // With nothing activated, these are the app's default remote values; the cap of 3 is the
        // one the daily-counter test reaches.
        assertEquals(3L, FirebaseRemoteConfig.getInstance().getLong("interstitial_at_startup_per_day"))
        assertEquals(10L, FirebaseRemoteConfig.getInstance().getLong("required_version"))

        val splash = open()
        idle()
        splash.proceed_progress_button.performClick()
        // started() drains the queue of started intents, so each call only sees the starts made
        // since the previous call.
        assertEquals(listOf(MainActivity::class.java.name), started())
        assertTrue(splash.isFinishing)
        // A first open stamps both dates with today, leaves both daily counters at 0 and sets the
        // global count to 1.
        assertEquals(listOf(today, today, 0L, 0L, 1L), counters())
        assertTrue(logged("app_open_1"))
        assertTrue(logged("splash_screen_ended {ad_showed=false}"))
    }

    @Test
    fun laterOpenShowsTheStartupAdBeforeMain() {
        prefs.edit().putLong("installDate", today).putLong("lastOpenDate", today).putInt("globalOpenCount", 1).commit()
        AdsStandIn.fill = true
        val splash = open()
        idle()
        splash.proceed_progress_button.performClick()
        idle()
        assertEquals(listOf(MainActivity::class.java.name), started())
        // The ad shown here raises interstitialToday to 1 beside openToday 1, and the global count
        // goes from 1 to 2.
        assertEquals(listOf(today, today, 1L, 1L, 2L), counters())
        assertTrue(logged("startup_interstitial_showed"))
        assertTrue(logged("splash_screen_ended {ad_showed=true}"))
    }

    @Test
    fun laterOpenShowsTheConsentFormBeforeGoingOn() {
        prefs.edit().putLong("installDate", today).putLong("lastOpenDate", today).commit()
        ConsentStandIn.required = true
        val splash = open()
        idle()
        // The form is shown during idle(), before the user taps proceed.
        assertEquals(1, ConsentStandIn.formsShown)
        splash.proceed_progress_button.performClick()
        assertEquals(listOf(MainActivity::class.java.name), started())
    }

    @Test
    fun dailyCountersDecideWhetherTheSplashShows() {
        // Sets the daily skip limit to 2, while the interstitial cap keeps its default of 3.
        activate("skip_interstitials_at_startup_per_day" to 2)
        // The first open never skips; the second one today is below the limit and skips.
        assertFalse(open().isFinishing)
        assertTrue(open().isFinishing)
        assertEquals(listOf(MainActivity::class.java.name), started())
        assertEquals(listOf(today, today, 1L, 0L, 2L), counters())
        assertFalse(open().isFinishing)
        // Today's interstitial cap reached: skips again.
        prefs.edit().putLong("interstitialToday", 3).commit()
        // With interstitialToday at 3 the cap is met, so this fourth open skips; openToday then
        // reads 3.
        assertTrue(open().isFinishing)
        assertEquals(listOf(today, today, 3L, 3L, 4L), counters())

        // Next day of continuous use: counters start over and the day is logged.
        prefs.edit().putLong("installDate", today - 2).putLong("lastOpenDate", today - 1).commit()
        // A lastOpenDate of yesterday and an installDate two days back make today the third day of
        // continuous use, hence continuous_use_day_3; both daily counters go back to 0.
        open()
        assertEquals(listOf(today - 2, today, 0L, 0L, 5L), counters())
        assertTrue(logged("continuous_use_day_3"))
        // A gap of days ends continuous use for good.
        prefs.edit().putLong("lastOpenDate", today - 3).putLong("interstitialToday", 2).commit()
        open()
        // The three-day gap also resets interstitialToday from 2 to 0, and the open is still
        // counted, taking the global count from 5 to 6.
        assertEquals(listOf(today - 2, today, 0L, 0L, 6L), counters())
        assertFalse(prefs.getBoolean("continuousStart", true))
        // Clears earlier logs so the prefix check below only sees this open's events.
        ShadowLog.reset()
        prefs.edit().putLong("lastOpenDate", today - 1).commit()
        open()
        assertFalse(logged("continuous_use_day"))
    }

    @Test
    fun promotedAppsFromRemoteConfigFillTheSplash() {
        // The two entries in the JSON list become two splash items. Tapping the second opens its
        // market URI, which started() reports as the data string because that intent has no
        // component.
        activate("promoted_apps" to """[{"title": "Scanner", "photo": "https://apps.example/s.png", "package": "com.example.scan"},""" +
                """ {"title": "Notes", "photo": "https://apps.example/n.png", "package": "com.example.notes"}]""")
        var splash = open()
        idle()
        assertEquals(2, splash.recycler_view.adapter!!.itemCount)
        splash.recycler_view.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf("market://details?id=com.example.notes"), started())

        // A truncated JSON list yields an empty list of items.
        activate("promoted_apps" to """[{"title": "Scanner", "photo": """)
        splash = open()
        idle()
        assertEquals(0, splash.recycler_view.adapter!!.itemCount)
    }

    @Test
    fun premiumNeedsAPurchaseAndOutlivesTheLaunch() {
        // Prices are in micros, so 29,990,000 is 29.99 a year; 29.99 / 12 = 2.499, which is shown
        // as $2.50 a month.
        BillingStandIn.products = listOf(
            ProductDetails(SubscriptionHelper.MONTHLY_PRODUCT_ID, "$2.99", 2_990_000, "USD", false),
            ProductDetails(SubscriptionHelper.ANNUALLY_PRODUCT_ID, "$29.99", 29_990_000, "USD", true)
        )
        idle()
        assertFalse(SubscriptionHelper.hasPremium())
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        idle()
        assertEquals("$2.50/month\nbilled $29.99 yearly", screen.billed_yearly.text.toString())
        // Without approvePurchases, the purchase flow ends without premium and the screen stays
        // open.
        screen.start_trial_period.performClick()
        screen.billed_monthly.performClick()
        idle()
        assertFalse(SubscriptionHelper.hasPremium())
        assertFalse(screen.isFinishing)

        BillingStandIn.approvePurchases = true
        screen.billed_monthly.performClick()
        idle()
        assertTrue(SubscriptionHelper.hasPremium())
        assertTrue(screen.isFinishing)
        assertTrue(prefs.getBoolean("lastPremium", false))
        // A later open goes straight to the main screen.
        prefs.edit().putLong("lastOpenDate", today).commit()
        // With lastOpenDate set to today this is a repeat open, and the splash finishes at once
        // into MainActivity.
        assertTrue(open().isFinishing)
        assertEquals(listOf(MainActivity::class.java.name), started())
    }

    @Test
    fun billingErrorsAndOwnedSubscriptions() {
        idle()
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        // With BillingStandIn as reset() left it, the click ends in the error toast and grants no
        // premium.
        screen.billed_monthly.performClick()
        assertEquals("An error occurred.", ShadowToast.getTextOfLatestToast())
        assertFalse(SubscriptionHelper.hasPremium())

        BillingStandIn.ownedSubscriptions = listOf(SubscriptionHelper.ANNUALLY_PRODUCT_ID)
        // Setting up billing again finds the owned annual subscription and restores premium
        // without a purchase.
        SubscriptionHelper.setupBilling()
        idle()
        assertTrue(SubscriptionHelper.hasPremium())
        assertTrue(prefs.getBoolean("lastPremium", false))
    }

    @Test
    fun updateCheckFollowsRemoteVersions() {
        // Versions equal to the build's: no dialog, the startup flow goes on.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(logged("main_screen_opened"))

        ShadowLog.reset()
        // A required version of 12 brings up the blocking dialog: it cannot be cancelled, has no
        // negative button, and the startup flow stops before main_screen_opened is logged.
        activate("required_version" to 12, "newest_version" to 15)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val required = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update required", shadowOf(required).title)
        assertFalse(shadowOf(required).isCancelable)
        assertFalse(required.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        // Drains the starts made while building MainActivity, so the next check sees only the
        // store intent.
        started()
        required.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("market://details?id=com.pelmelio.imagetopdf"), started())
        assertFalse(logged("main_screen_opened"))

        // Required 5 with newest 12 gives the optional dialog; "Not now" runs the callback once
        // and dismisses the dialog.
        activate("required_version" to 5, "newest_version" to 12)
        var done = 0
        UpdateChecker.showUpdateDialogIfNeeded(main) { done++ }
        val optional = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update available", shadowOf(optional).title)
        val notNow = optional.getButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Not now", notNow.text.toString())
        notNow.performClick()
        idle()
        assertEquals(1, done)
        assertFalse(optional.isShowing)
    }
}
