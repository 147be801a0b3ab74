package com.pelsanex.framework.internal.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * True unless this process is listed as running in the foreground or visible. A process missing
 * from the list counts as background.
 */
fun isApplicationInBackground(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val processes = activityManager.runningAppProcesses ?: return true
    val process = processes.find { it.pid == Process.myPid() } ?: return true
    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
            process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
}
