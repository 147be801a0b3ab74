/*
 * Compares the installed version code with the Remote Config values newest_version and
 * required_version, and asks the user to update when needed. checkForNewVersion picks one of three
 * outcomes and showUpdateDialogIfNeeded turns them into UI: a blocking dialog when the installed
 * version is below the required one, an optional dialog when only a newer version exists, or a
 * direct call to onDone. Values come from whatever Remote Config has active or from its defaults,
 * since nothing is fetched here.
 */
package com.pelsanex.framework.firebase

import android.app.AlertDialog
import android.content.Context

import androidx.core.content.pm.PackageInfoCompat

import com.pelsanex.framework.R
import com.pelsanex.framework.app.PelsaNexApplication
import com.pelsanex.framework.utils.IntentHelper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object UpdateChecker {

    /**
     * Read once, on first access to this object, so PelsaNexApplication.instance must already be set
     * by then.
     */
    val appVersion: Long = PackageInfoCompat.getLongVersionCode(
        PelsaNexApplication.instance.packageManager.getPackageInfo(
            PelsaNexApplication.instance.packageName,
            0
        )
    )

    /**
     * context must be able to show a dialog, and onDone is the step the caller continues with once
     * no blocking update stands in the way.
     */
    fun showUpdateDialogIfNeeded(context: Context, onDone: () -> Unit) {
        checkForNewVersion(onDone) { hasImportantUpdate ->
            if (hasImportantUpdate) {
                val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.update_required)
                    .setMessage(R.string.update_required_text)
                    .setPositiveButton(R.string.update) { _, _ ->
                        context.startActivity(IntentHelper.createIntentForGooglePlay(context))
                    }
                    .create()
                // The user cannot leave this dialog, and onDone is never called in this branch, so
                // the caller's flow stops here.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            } else {
                val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.update_available)
                    .setMessage(R.string.update_available_text)
                    .setPositiveButton(R.string.update) { _, _ ->
                        context.startActivity(IntentHelper.createIntentForGooglePlay(context))
                        // onDone also runs after Play is opened, so the app continues behind the
                        // store page.
                        onDone.invoke()
                    }
                    .setNegativeButton(R.string.update_not_now) { dialog, _ ->
                        dialog.dismiss()
                        onDone.invoke()
                    }
                    .create()
                dialog.show()
            }
        }
    }

    private fun checkForNewVersion(onDone: () -> Unit, hasUpdate: (hasRequiredUpdate: Boolean) -> Unit) {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val newestVersion = mFirebaseRemoteConfig.getLong("newest_version")
        val requiredVersion = mFirebaseRemoteConfig.getLong("required_version")
        val currentVersion = appVersion
        // With installed 40 and required 42, the required dialog shows; with installed 42,
        // required 40 and newest 45, the optional one shows; with installed 45, onDone runs at
        // once.
        if (currentVersion < requiredVersion) hasUpdate.invoke(true) else if (currentVersion < newestVersion) hasUpdate.invoke(
            false
        ) else onDone.invoke()
    }

}
