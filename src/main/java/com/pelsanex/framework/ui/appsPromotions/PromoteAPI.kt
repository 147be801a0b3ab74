package com.pelsanex.framework.ui.appsPromotions

import android.content.Context

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONArray
import org.json.JSONException

/**
 * Reads the developer's promoted apps from Remote Config. The value under [PROMOTED_APPS_KEY] is a
 * JSON list such as [{"title": "...", "photo": "https://...", "package": "com.x.y"}].
 */
object PromoteAPI {

    const val PROMOTED_APPS_KEY = "promoted_apps"

    /**
     * Calls back once Remote Config is initialized, with the listed apps, or
     * with null when the value is blank or does not parse.
     */
    fun getPromotedApplications(context: Context, callback: (List<PromotedApp>?) -> Unit) {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.ensureInitialized().addOnCompleteListener {
            callback(parse(remoteConfig.getString(PROMOTED_APPS_KEY)))
        }
    }

    private fun parse(json: String): List<PromotedApp>? {
        if (json.isBlank()) return null
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { index ->
                val app = array.getJSONObject(index)
                PromotedApp(app.getString("title"), app.getString("photo"), app.getString("package"))
            }
        } catch (e: JSONException) {
            null
        }
    }
}
