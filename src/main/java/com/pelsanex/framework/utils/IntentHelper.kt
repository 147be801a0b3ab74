/*
 * Builds ACTION_VIEW intents for a store's app page; FLAG_ACTIVITY_NEW_TASK lets them be started
 * from a context that is not an activity.
 */
package com.pelsanex.framework.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Intents that open an app's store page, by default this app's. */
object IntentHelper {

    fun createIntentForGooglePlay(context: Context, packageName: String = context.packageName): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Always points at this app's own package, unlike the Play builder.
     */
    fun createIntentForAmazonAppstore(context: Context): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
