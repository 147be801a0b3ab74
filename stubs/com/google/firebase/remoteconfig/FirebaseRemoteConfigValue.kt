// Stand-in for Firebase Remote Config's value (not served by any registry): one string value read
// as a boolean, number or string; a missing key is the empty string.
package com.google.firebase.remoteconfig

import java.util.Locale

class FirebaseRemoteConfigValue internal constructor(private val value: String) {

    /**
     * "true", "1", "yes" and "on" are true, in any case; everything else is false.
     */
    fun asBoolean(): Boolean = value.trim().lowercase(Locale.ROOT) in setOf("true", "1", "yes", "on")

    fun asLong(): Long = value.trim().toLongOrNull() ?: 0L

    fun asString(): String = value
}
