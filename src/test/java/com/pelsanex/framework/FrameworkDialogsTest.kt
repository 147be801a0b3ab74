/*
 * Exercises framework dialogs and screens on a plain AppCompatActivity: the rate prompt and its
 * feedback form, the install-source survey, the exit dialog, WebViewActivity and the subscription
 * screen, plus the resume dialog in a class of its own. Remote config values go through setRemote,
 * which also fetches, activates and idles. Analytics events are read back from the
 * FirebaseAnalytics log tag. done counts completion callbacks, so the tests check that each flow
 * ends exactly once. BillingStandIn and the remote values are reset both before and after each
 * test in FrameworkDialogsTest.
 */
package com.pelsanex.framework

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.ProductDetails
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelmelio.imagetopdf.advance
import com.pelmelio.imagetopdf.idleUntil
import com.pelmelio.imagetopdf.remoteValues
import com.pelsanex.framework.ads.AdsHelper
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.subscription.SubscriptionHelper
import com.pelsanex.framework.ui.PelsaNexActivity
import com.pelsanex.framework.ui.activities.WebViewActivity
import com.pelsanex.framework.ui.activities.subscription.SubscriptionActivity
import com.pelsanex.framework.ui.dialogs.ExitDialog
import com.pelsanex.framework.ui.dialogs.SurveyDialog
import com.pelsanex.framework.ui.dialogs.ratedialog.RateDialog
import com.pelsanex.framework.ui.dialogs.ratedialog.RotationRatingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FrameworkDialogsTest {

    private lateinit var activity: AppCompatActivity
    /**
     * Incremented by the completion lambdas handed to the dialogs; tests compare it with the
     * number of flows they started.
     */
    private var done = 0

    @Before
    fun setUp() {
        BillingStandIn.reset()
        // Called with no pairs, so no remote overrides apply.
        setRemote()
        // Cleared so that events() and the Crashlytics check see only this test's log output.
        ShadowLog.reset()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        BillingStandIn.reset()
        setRemote()
    }

    private fun setRemote(vararg values: Pair<String, Any>) {
        remoteValues(*values)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        idleUntil(100) // also lets billing report "no premium" again
    }

    /**
     * Each analytics call shows up as a message such as "logEvent name {params}" under this tag.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /** Asks for the rate prompt as the startup flow does; returns the prompt if one was shown. */
    private fun askRate(): Dialog? {
        // Compares against the dialog that was latest beforehand, so an earlier prompt is not
        // mistaken for a new one; each call counts as one launch.
        val before = ShadowDialog.getLatestDialog()
        RateDialog(activity).showIfMeetsConditions { done++ }
        idleUntil(50)
        return ShadowDialog.getLatestDialog().takeIf { it !== before && it.isShowing }
    }

    /** Launches counted up to "rate_app_on_session" (5) show nothing; the next shows the prompt. */
    private fun rateAfterLaunches(): Dialog {
        // The reset makes the counts below relative to this call: five silent launches bring done
        // to 5, and the sixth shows the prompt without calling back yet.
        done = 0
        repeat(5) { assertEquals(null, askRate()) }
        assertEquals(5, done)
        return askRate()!!.also { assertEquals(5, done) }
    }

    private fun submit(prompt: Dialog, stars: Float) {
        // The stars are set directly on the rating bar, then the submit button is clicked.
        prompt.findViewById<RotationRatingBar>(R.id.rotationRatingBar).rating = stars
        prompt.findViewById<View>(R.id.btnSubmit).performClick()
        idleUntil(50)
    }

    @Test
    fun rateDialogAfterLaunchCountOpensStoreOnFiveStarsAndNotAgain() {
        // Five stars open the store page for the app's package, log the chosen rating and the
        // rated event, and end the flow, bringing done to 6.
        submit(rateAfterLaunches(), 5f)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.pelmelio.imagetopdf", store.dataString)
        assertTrue(events().containsAll(listOf("logEvent app_rating_selected {app_rating_selected=5}", "logEvent app_rated_gp")))
        assertEquals(6, done)
        // After the app is rated, three more launches show nothing, and each one still calls back.
        repeat(3) { assertEquals(null, askRate()) }
        assertEquals(9, done)
    }

    @Test
    fun rateDialogCancelResetsCountAndFewerStarsAskForFeedback() {
        val first = rateAfterLaunches()
        // Cancelling ends the flow and resets the launch count, so five more silent launches come
        // before the prompt returns.
        first.cancel()
        idleUntil(50)
        assertEquals(6, done)
        val prompt = rateAfterLaunches()
        // Three stars close the prompt without opening the store and instead show a multi-choice
        // list from R.array.feedbacks. Items 1 and 2 are each logged as a separate feedback event
        // when the positive button is pressed.
        submit(prompt, 3f)
        assertFalse(prompt.isShowing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.resources.getStringArray(R.array.feedbacks).toList(), shadowOf(form).items.map { it.toString() })
        shadowOf(form).clickOnItem(1)
        shadowOf(form).clickOnItem(2)
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(50)
        assertEquals(
            listOf("logEvent feedback {feedback=Missing features}", "logEvent feedback {feedback=Too many ads}"),
            events().filter { it.startsWith("logEvent feedback") })
        assertTrue(events().contains("logEvent app_rating_selected {app_rating_selected=3}"))
        // rateAfterLaunches reset done to 0, so 6 is five silent launches plus this flow ending
        // once.
        assertEquals(6, done)
    }

    @Test
    fun feedbackFormClosedWithoutAButtonStillEndsTheFlow() {
        // Two stars lead to the feedback form, and cancelling that form counts as ending the flow,
        // bringing done from 5 to 6.
        submit(rateAfterLaunches(), 2f)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idleUntil(50)
        assertEquals(6, done)
    }

    @Test
    fun surveyOnlyWithRemoteFlagAndUntilAnswered() {
        // Without the install_source_survey flag, the survey calls back at once and shows no
        // dialog.
        SurveyDialog(activity).show { done++ }
        idleUntil(50)
        assertEquals(1, done)
        assertEquals(null, ShadowDialog.getLatestDialog())
        setRemote("install_source_survey" to true)
        SurveyDialog(activity).show { done++ }
        idleUntil(50)
        val survey = ShadowDialog.getLatestDialog()
        assertTrue(survey.isShowing)
        assertEquals(1, done)
        // Answering closes the survey, logs the answer event and calls back. Later calls then call
        // back at once without a new dialog, since the latest dialog is still the answered one.
        survey.findViewById<View>(R.id.survey_search_on_google).performClick()
        idleUntil(50)
        assertFalse(survey.isShowing)
        assertEquals(2, done)
        assertTrue(events().contains("logEvent install_source_search"))
        SurveyDialog(activity).show { done++ }
        idleUntil(50)
        assertSame(survey, ShadowDialog.getLatestDialog())
        assertEquals(3, done)
    }

    @Test
    fun exitDialogQuitRunsOnExitCancelDoesNotAndShowsTheNativeAd() {
        val ad = NativeAd("An ad")
        // With an ad, the dialog shows it in its TemplateView, and cancel closes the dialog
        // without calling the exit callback.
        ExitDialog(activity, ad) { done++ }.show()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        val adView = dialog.findViewById<TemplateView>(R.id.ad_banner_exit_view)
        assertSame(ad, adView.nativeAd)
        assertEquals(View.VISIBLE, adView.visibility)
        dialog.findViewById<View>(R.id.cancel_button).performClick()
        idleUntil(50)
        assertFalse(dialog.isShowing)
        assertEquals(0, done)
        // Without an ad the ad view is gone, and quit closes the dialog and calls the callback
        // once.
        ExitDialog(activity, null) { done++ }.show()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ad_banner_exit_view).visibility)
        dialog.findViewById<View>(R.id.quit_button).performClick()
        idleUntil(50)
        assertFalse(dialog.isShowing)
        assertEquals(1, done)
    }

    @Test
    fun webViewLoadsTheLinkOrToastsWithoutOne() {
        val link = "https://pelmelio.example/privacy-policy"
        // The "link" extra is loaded into the WebView as given; without it, nothing loads and a
        // no-connection toast appears.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("link", link)).setup().get()
        assertEquals(link, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val empty = Robolectric.buildActivity(WebViewActivity::class.java, Intent()).setup().get()
        assertEquals(null, shadowOf(empty.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(empty.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
    }

    private fun subscriptionScreen(): Activity =
        Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get().also { idleUntil(100) }

    private fun <T : View> Activity.view(id: Int) = findViewById<T>(id)

    private fun sellBothPlans() {
        BillingStandIn.products = listOf(
            ProductDetails("premium_monthly", "$4.99", 4_990_000, "USD", false),
            ProductDetails("premium_annually", "$29.99", 29_990_000, "USD", true)
        )
        // Rerun so that the new product list is queried.
        SubscriptionHelper.setupBilling()
    }

    @Test
    fun subscriptionWithoutProductsListsFaqAndFeaturesErrorsOnPlansAndLeavesOnBack() {
        val screen = subscriptionScreen()
        val faq = screen.view<RecyclerView>(R.id.faq)
        assertEquals(screen.resources.getStringArray(R.array.subscription_faq).size, faq.adapter!!.itemCount)
        assertEquals(screen.resources.getStringArray(R.array.subscription_features).size, screen.view<RecyclerView>(R.id.features_view).adapter!!.itemCount)
        // Without products, FAQ row 0 stays hidden and the loading view stays visible; both change
        // once products arrive.
        assertEquals(View.GONE, faq.findViewHolderForAdapterPosition(0)!!.itemView.visibility)
        assertEquals(View.VISIBLE, faq.findViewHolderForAdapterPosition(1)!!.itemView.visibility)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.loading).visibility)
        // Choosing a plan without product details shows the error toast, and a single
        // FirebaseCrashlytics log entry mentions a NullPointerException.
        screen.view<View>(R.id.start_trial_period).performClick()
        screen.view<View>(R.id.billed_monthly).performClick()
        assertEquals("An error occurred.", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").single().msg.contains("NullPointerException"))
        // Without products, closing finishes the screen at once with no confirmation dialog.
        screen.view<View>(R.id.close2).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun subscriptionWithProductsShowsPricesAsksOnBackAndBuysBothPlans() {
        sellBothPlans()
        var screen = subscriptionScreen()
        assertEquals(View.GONE, screen.view<View>(R.id.loading).visibility)
        assertEquals("$4.99/month", screen.view<android.widget.TextView>(R.id.billed_monthly).text.toString())
        // Prices are in micros: 29,990,000 is 29.99, and 29.99 / 12 = 2.499 is shown as $2.50 a
        // month.
        assertEquals("$2.50/month\nbilled $29.99 yearly", screen.view<android.widget.TextView>(R.id.billed_yearly).text.toString())
        assertEquals(View.VISIBLE, screen.view<RecyclerView>(R.id.faq).findViewHolderForAdapterPosition(0)!!.itemView.visibility)
        // With products loaded, back asks first, and the negative button is the one that leaves.
        screen.onBackPressed()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure?", shadowOf(ask).title)
        assertFalse(screen.isFinishing)
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil(50)
        assertTrue(screen.isFinishing)

        // Each pass resets ownership and opens a fresh screen, so each plan is bought from a
        // non-premium state and ends with only that product owned and the screen finishing.
        BillingStandIn.approvePurchases = true
        for ((button, product) in listOf(R.id.billed_monthly to "premium_monthly", R.id.billed_yearly to "premium_annually")) {
            BillingStandIn.ownedSubscriptions = listOf()
            SubscriptionHelper.setupBilling()
            idleUntil(50)
            screen = subscriptionScreen().also { assertNotSame(screen, it) }
            assertFalse(SubscriptionHelper.hasPremium())
            screen.view<View>(R.id.start_trial_period).performClick()
            screen.view<View>(button).performClick()
            idleUntil(50)
            assertTrue(SubscriptionHelper.hasPremium())
            assertEquals(listOf(product), BillingStandIn.ownedSubscriptions)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun subscriptionTermsLinkOpensTheTermsPage() {
        sellBothPlans()
        val links = subscriptionScreen().view<TextView>(R.id.links)
        // The links text carries URLSpans, and the one ending in the terms page name is clicked
        // directly. The resulting intent resolves to WebViewActivity, which loads the configured
        // terms link.
        val terms = (links.text as Spanned).getSpans(0, links.length(), URLSpan::class.java).single { it.url.endsWith("/Terms and Conditions") }
        terms.onClick(links)
        val intent = shadowOf(links.context as Activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(PelsaNexConfig.termsOfUseLink, shadowOf(web.view<WebView>(R.id.webView)).lastLoadedUrl)
    }
}

/**
 * A PelsaNexActivity with the resume dialog switched on, used only by ResumeDialogTest.
 */
class ResumingActivity : PelsaNexActivity(resumeDialogEnabled = true)

/** AdsHelper's preload loops live on one test's looper, so this test has a class of its own. */
@RunWith(RobolectricTestRunner::class)
class ResumeDialogTest {

    @After
    fun tearDown() {
        AdsStandIn.fill = false
    }

    @Test
    fun backFromBackgroundShowsTheDialogWithItsAdThenWaitsTheFrequency() {
        AdsStandIn.fill = true
        val controller = Robolectric.buildActivity(ResumingActivity::class.java).setup()
        AdsHelper.canShowInterstitial() // starts the preload
        // 1000 ms of looper time lets the preload deliver an ad for the dialog.
        advance(1_000)
        // Reporting this process with cached importance makes it look backgrounded, so the next
        // resume counts as a return from the background.
        shadowOf(controller.get().getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply { pid = Process.myPid(); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        // Each round pauses and resumes the activity. It yields true when a new dialog appeared
        // and its resume button ran a listener, and null when no new dialog was shown.
        val dialogs = (1..2).map {
            val before = ShadowDialog.getLatestDialog()
            controller.pause().resume()
            idleUntil(50)
            ShadowDialog.getLatestDialog().takeIf { it !== before }?.findViewById<View>(R.id.resume_button)?.performClick()
        }
        assertEquals(listOf(true, null), dialogs) // the second return is within "resume_dialog_freq_mins"
    }
}
