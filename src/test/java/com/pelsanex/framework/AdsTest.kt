/*
 * Covers the ad layer: AdsHelper's interstitial timing and native pool, IconAd visibility, and how
 * NativeAdsWrapperAdapter interleaves native ads with a user adapter. Rows gives each row its own
 * view type, so positions can be traced through the wrapper. premium() sets the owned
 * subscriptions, reruns billing setup and checks hasPremium, after which the tests expect ads to
 * stop. Tests set AdsStandIn.fill where they expect ads to load, and each tearDown clears it and
 * resets BillingStandIn so that state does not carry into the next test.
 */
package com.pelsanex.framework

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingStandIn
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelmelio.imagetopdf.advance
import com.pelmelio.imagetopdf.idleUntil
import com.pelmelio.imagetopdf.remoteValues
import com.pelsanex.framework.ads.AdsHelper
import com.pelsanex.framework.ads.IconAd
import com.pelsanex.framework.ads.NativeAdsWrapperAdapter
import com.pelsanex.framework.subscription.SubscriptionHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.os.Handler
import android.os.Looper

/** A user list of [n] rows; row i shows "item i" and has view type 100 + i. */
private class Rows(val n: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = n
    /**
     * Distinct types (100, 101, ...) let tests see which user row sits at each wrapper position.
     */
    override fun getItemViewType(position: Int) = 100 + position
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = "item $position"
    }
}

private fun premium(owned: Boolean) {
    BillingStandIn.ownedSubscriptions = if (owned) listOf("premium_monthly") else listOf()
    SubscriptionHelper.setupBilling()
    // Gives the billing callbacks time to run before hasPremium is read, so the assertion sees the
    // new ownership.
    idleUntil(50)
    assertEquals(owned, SubscriptionHelper.hasPremium())
}

/** AdsHelper's preload loops live on one test's looper, so everything needing them is one test. */
@RunWith(RobolectricTestRunner::class)
class AdsHelperTest {

    @After
    fun tearDown() {
        AdsStandIn.fill = false
        BillingStandIn.reset()
    }

    @Test
    fun interstitialOnceThenCooldownAndFlagNativesToPoolThenAdaptersAndPremiumStopsAll() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Built before any ads load so that it can receive spare natives. A step of 3 puts an ad
        // after every two user rows.
        val wrapper = NativeAdsWrapperAdapter(Rows(5), 3)
        AdsStandIn.fill = true
        // No interstitial is ready right after start; 3000 ms of looper time lets the preload
        // finish.
        assertFalse(AdsHelper.canShowInterstitial())
        advance(3_000)
        // Once one interstitial has been shown, another is ready 1000 ms later, yet showing it is
        // refused.
        assertTrue(AdsHelper.showInterstitial(activity))
        advance(1_000)
        assertTrue(AdsHelper.canShowInterstitial())
        assertFalse(AdsHelper.showInterstitial(activity)) // within "interstitial_cooldown" (35 s)
        // The cooldown runs on the wall clock, so the test shortens it rather than waiting.
        remoteValues("SomeFlag" to false, "interstitial_cooldown" to 0)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        idleUntil(20)
        assertFalse(AdsHelper.showInterstitial(activity, "SomeFlag"))
        assertTrue(AdsHelper.showInterstitial(activity))

        // Two natives stay pooled; the spare ones went into the registered adapter at 2 and 5.
        assertEquals(7, wrapper.itemCount)
        assertEquals(listOf(600, 600), listOf(wrapper.getItemViewType(2), wrapper.getItemViewType(5)))
        assertNotNull(AdsHelper.getNativeAd())

        // Under premium, canShowInterstitial stays true, but showInterstitial refuses and the pool
        // gives out no native ad.
        premium(true)
        advance(1_000)
        assertTrue(AdsHelper.canShowInterstitial())
        assertFalse(AdsHelper.showInterstitial(activity))
        assertNull(AdsHelper.getNativeAd())
    }
}

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        BillingStandIn.reset()
        // Idling lets billing setup finish, so each test starts without premium.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        idleUntil(50)
    }

    @After
    fun tearDown() {
        AdsStandIn.fill = false
        BillingStandIn.reset()
    }

    /**
     * Each call builds a fresh IconAd and makes it the only content, so its visibility reflects
     * the ad and premium state at the moment it is attached.
     */
    private fun iconAd() = IconAd(activity).also {
        activity.setContentView(FrameLayout(activity).apply { addView(it) })
        idleUntil(50)
    }

    @Test
    fun iconAdShowsOnlyWithAdAndNoPremiumAndReloadsAfterTheTap() {
        assertEquals(View.GONE, iconAd().visibility)
        AdsStandIn.fill = true
        val icon = iconAd()
        assertEquals(View.VISIBLE, icon.visibility)
        icon.performClick()
        // The shown ad reports dismissed: the icon hides while the next ad loads, then returns.
        var whileReloading = -1
        // Queued behind the work the click posted, so it samples the visibility between the
        // dismissal and the next load.
        Handler(Looper.getMainLooper()).post { whileReloading = icon.visibility }
        idleUntil(50)
        assertEquals(View.GONE, whileReloading)
        assertEquals(View.VISIBLE, icon.visibility)

        // Premium hides an icon that is already showing and keeps a newly attached one hidden.
        premium(true)
        assertEquals(View.GONE, icon.visibility)
        assertEquals(View.GONE, iconAd().visibility)
    }

    @Test
    fun wrapperPlacesAdsEveryStepAndMapsUserRowsAroundThem() {
        val ads = List(3) { NativeAd("ad $it") }
        val wrapper = NativeAdsWrapperAdapter(Rows(5), 3)
        // Each accepted ad takes the next slot, and true means it was placed; with a step of 3 the
        // slots are 2, 5 and 8.
        assertTrue(wrapper.fillListWithAd(ads[0]))
        assertTrue(wrapper.fillListWithAd(ads[1]))
        assertFalse(wrapper.fillListWithAd(ads[2])) // 8 lies past the end
        assertEquals(7, wrapper.itemCount)
        // User view types pass through unchanged, and each user row shifts down by the number of
        // ads before it: wrapper position 3 is user row 2.
        assertEquals(listOf(100, 101, 600, 102, 103, 600, 104), (0 until 7).map { wrapper.getItemViewType(it) })

        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = wrapper
        }
        activity.setContentView(list)
        idleUntil(50)
        // Binding through a real RecyclerView checks that ad rows become TemplateViews carrying
        // their NativeAd, while the other rows keep the user adapter's binding.
        val rows = (0 until 7).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("item 0", "item 1", "ad 0", "item 2", "item 3", "ad 1", "item 4"),
            rows.map { if (it is TemplateView) it.nativeAd!!.headline else (it as TextView).text.toString() })
    }
}
