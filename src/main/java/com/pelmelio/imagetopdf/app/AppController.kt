/*
 * Sets the framework's static configuration when the application starts: the first activity to
 * open, the app name and link scheme, the interstitial, native and banner ad unit ids, and the two
 * legal page links. It also keeps the application object in a static field.
 */
package com.pelmelio.imagetopdf.app

import com.pelmelio.imagetopdf.ui.main.MainActivity
import com.pelsanex.framework.app.PelsaNexApplication
import com.pelsanex.framework.app.PelsaNexConfig

/** The app's Application. No AppsFlyer key is known, so AppsFlyer is never started. */
class AppController : PelsaNexApplication() {

    override fun onConfigure() {
        instance = this
        PelsaNexConfig.firstActivity = MainActivity::class.java
        PelsaNexConfig.appName = "Image to PDF"
        PelsaNexConfig.appScheme = "imagetopdf"
        PelsaNexConfig.interstitialAdUnitId = "ca-app-pub-0000000000000000/1111111111"
        PelsaNexConfig.nativeAdUnitId = "ca-app-pub-0000000000000000/2222222222"
        PelsaNexConfig.bannerAdUnitId = "ca-app-pub-0000000000000000/3333333333"
        PelsaNexConfig.privacyPolicyLink = "https://pelmelio.example/privacy-policy"
        PelsaNexConfig.termsOfUseLink = "https://pelmelio.example/terms-of-use"
    }

    companion object {
        // Set in onConfigure, which PelsaNexApplication.onCreate runs first.
        lateinit var instance: AppController
            private set
    }
}
