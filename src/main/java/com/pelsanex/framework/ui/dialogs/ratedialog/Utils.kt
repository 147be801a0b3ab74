/*
 * Keeps the rate dialog's flags and counters as typed values in one private SharedPreferences
 * file, which is reopened from the given context on each call, and counts whole days between two
 * dates.
 */
package com.pelsanex.framework.ui.dialogs.ratedialog

import android.content.Context
import android.content.SharedPreferences
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The rate dialog's counters and flags ("system values"), all kept in one preferences file.
 */
object Utils {

    private const val PREFS_NAME = "rate_dialog_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Unset keys read as false here and as 0 in the Long and Int getters.
     */
    fun getBooleanSystemValue(key: String, context: Context): Boolean =
        prefs(context).getBoolean(key, false)

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getter called right after already sees the new value.
     */
    fun setBooleanSystemValue(key: String, value: Boolean, context: Context) =
        prefs(context).edit().putBoolean(key, value).apply()

    fun getLongSystemValue(key: String, context: Context): Long =
        prefs(context).getLong(key, 0L)

    fun setLongSystemValue(key: String, value: Long, context: Context) =
        prefs(context).edit().putLong(key, value).apply()

    fun getIntSystemValue(key: String, context: Context): Int =
        prefs(context).getInt(key, 0)

    fun setIntSystemValue(key: String, value: Int, context: Context) =
        prefs(context).edit().putInt(key, value).apply()

    /**
     * Whole days from d1 to d2, rounded down. 47 hours gives 1.
     */
    fun daysBetween(d1: Date, d2: Date): Long =
        TimeUnit.MILLISECONDS.toDays(d2.time - d1.time)
}
