// Stand-in for the AppsFlyer conversion callback (not served by any registry).
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onAppOpenAttribution(map: Map<String, String>)
    fun onConversionDataSuccess(map: Map<String, Any>?)
    fun onConversionDataFail(s: String?)
    fun onAttributionFailure(s: String)
}
