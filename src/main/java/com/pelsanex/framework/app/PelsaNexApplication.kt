/*
 * Base Application that starts app-wide services when the process starts: the ads SDK, Firebase
 * with remote config, optional attribution, billing, the notification bar, deferred app links and
 * a saved theme. onCreate first publishes the instance and runs the subclass's onConfigure, and
 * only then calls super.onCreate and reads the PelsaNexConfig ad unit ids. The theme id is kept as
 * an int under "theme" in the "prefs" preferences. A premium-status observer switches a non-free
 * theme to the first free one when premium becomes false.
 */
package com.pelsanex.framework.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.lifecycle.Observer

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pelsanex.framework.notificationBar.PelsaNexBar
import com.pelsanex.framework.subscription.SubscriptionHelper
import com.pelsanex.framework.ui.activities.themes.Theme
import com.facebook.applinks.AppLinkData
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

abstract class PelsaNexApplication : Application {
    /**
     * Null when the no-argument constructor is used, and then attribution setup is skipped.
     */
    private val appsFlyerDevKey: String?

    constructor() {
        appsFlyerDevKey = null
    }

    constructor(@Suppress("SameParameterValue") appsFlyerDevKey: String) {
        this.appsFlyerDevKey = appsFlyerDevKey
    }

    override fun onCreate() {
        // Set before onConfigure so that code run from there, or from later setup, can reach the
        // application through instance.
        instance = this
        onConfigure()
        super.onCreate()

        // These reads discard their results and happen only after onConfigure has run.
        PelsaNexConfig.bannerAdUnitId
        PelsaNexConfig.interstitialAdUnitId
        PelsaNexConfig.rewardedAdUnitId
        PelsaNexConfig.nativeAdUnitId

        MobileAds.initialize(this) { }
        initFirebaseServices()
        if (appsFlyerDevKey != null){
            setupAppsFlyer(appsFlyerDevKey)
        }
        initTheme()
        SubscriptionHelper.setupBilling()
        PelsaNexBar.initialize(this)

        // If the deferred app-link fetch throws, the error is logged and startup goes on.
        try {
            AppLinkData.fetchDeferredAppLinkData(this) { }
        } catch (ex: Exception) {
            Log.e("Facebook", "This app is not using facebook because facebook ID not found in the manifest!")
        }
    }

    private fun initFirebaseServices(){
        FirebaseApp.initializeApp(this)
        initRemoteConfig()
    }

    private fun initRemoteConfig(){
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // with brings PelsaNexConsts into scope so its setDefaults extension can be applied to the
        // remote config.
        with(PelsaNexConsts) { firebaseRemoteConfig.setDefaults() }
        // Fetched values take effect only after activate succeeds, so until then the defaults or
        // the earlier activated values stay in use.
        firebaseRemoteConfig.fetch(60L).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                firebaseRemoteConfig.activate()
            }
        }
    }

    private fun setupAppsFlyer(appsFlyerDevKey: String){
        // All four callbacks are empty, so conversion data is ignored.
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, object : AppsFlyerConversionListener {
            override fun onAppOpenAttribution(map: Map<String, String>) {}
            override fun onConversionDataSuccess(map: Map<String, Any>?) {}
            override fun onConversionDataFail(s: String?) {}
            override fun onAttributionFailure(s: String) {}
        }, applicationContext)
        AppsFlyerLib.getInstance().start(this)
    }

    /**
     * Writes the id to prefs before updating the field, and assigning null throws because of the
     * !!.
     */
    var currentTheme: Theme? = null
        set(value) {
            val prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
            prefs.putInt("theme", value!!.id)
            prefs.apply()
            field = value
        }

    private fun initTheme(){
        val sharedPreference = getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val theme: Theme? = if (sharedPreference.contains("theme"))
            PelsaNexConfig.themes?.get(sharedPreference.getInt("theme", 0))
        else
            PelsaNexConfig.themes?.first{ it.free }

        // When themes is null, currentTheme stays null and nothing is saved.
        if (theme != null)
            currentTheme = theme

        // Once premium is lost, fall back to a free theme and restart from the first activity
        SubscriptionHelper.premiumStatus.observeForever(object :Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                if (!b){
                    if (currentTheme != null) {
                        if (!currentTheme!!.free) {
                            currentTheme = PelsaNexConfig.themes?.first { it.free }
                            val intent = Intent(this@PelsaNexApplication, PelsaNexConfig.firstActivity)
                            // These flags clear the existing task and start firstActivity in a new
                            // one, and NEW_TASK is needed when starting an activity from an
                            // application context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        }
                    }
                }
            }
        })
    }

    abstract fun onConfigure()

    companion object {
        lateinit var instance: PelsaNexApplication
            private set
    }
}
