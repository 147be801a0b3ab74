package com.pelsanex.framework.app

import com.pelsanex.framework.ui.activities.themes.Theme

/**
 * Process-wide settings, set directly by the app.
 */
object PelsaNexConfig {

    /** The first activity to start */
    var firstActivity: Class<*>? = null

    /** The application name */
    var appName: String? = null

    /** The application scheme */
    var appScheme: String? = null

    /** AdMob ad unit id for fullscreen interstitial ads */
    var interstitialAdUnitId: String? = null

    /** AdMob ad unit id for native ads */
    var nativeAdUnitId: String? = null

    /** AdMob ad unit id for rewarded video ads */
    var rewardedAdUnitId: String? = null

    /** AdMob ad unit id for banner ads */
    var bannerAdUnitId: String? = null

    /** Whether to skip the splash screen in debug mode */
    var skipSplashWhenDebug: Boolean = false

    /** A list of themes that the app supports */
    var themes: List<Theme>? = null


    /** Default values for Firebase Remote Config */
    val remoteConfigDefaults = hashMapOf<String, Any>()

    /** Link to the terms of use */
    var termsOfUseLink: String? = null

    /** Link to the privacy policy */
    var privacyPolicyLink: String? = null

    fun setShowDebugAds(showDebugAds: Boolean) {
    }

}
