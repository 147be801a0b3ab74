package com.pelsanex.framework.app

import com.pelsanex.framework.ui.activities.themes.Theme

/**
 * Process-wide settings; properties with a private setter can only be assigned from inside this
 * object, while the others are set directly by the app.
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
        private set

    /** AdMob ad unit id for banner ads */
    var bannerAdUnitId: String? = null

    /** Whether to skip the splash screen in debug mode */
    var skipSplashWhenDebug: Boolean = false
        private set

    /** A list of themes that the app supports */
    var themes: List<Theme>? = null
        private set


    /** Default values for Firebase Remote Config */
    val remoteConfigDefaults = hashMapOf<String, Any>()

    /** Link to the terms of use */
    var termsOfUseLink: String? = null

    /** Link to the privacy policy */
    var privacyPolicyLink: String? = null

    fun setShowDebugAds(showDebugAds: Boolean) {
    }

}
