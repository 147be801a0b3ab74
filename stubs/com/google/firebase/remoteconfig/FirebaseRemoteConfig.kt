// Stand-in for Firebase Remote Config (not served by any registry): the "server" is a
// java.util.Properties file named by the system property "firebase.remoteconfig.file", read again
// at every fetch. Without that file a fetch fails as if offline and nothing changes.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()
    /** Values from the last successful fetch that activate() has not applied yet. */
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()

    /**
     * Replaces the defaults. Values are kept as strings, e.g. 35 becomes "35" and true "true".
     */
    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults.clear()
        for ((key, value) in defaults) this.defaults[key] = value.toString()
        return Tasks.forResult(null)
    }

    /**
     * Reads the whole file on every call; the interval is not used for caching.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> {
        return try {
            val values = readServer()
            synchronized(this) { fetched = values }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /**
     * True when fetched values were waiting and are now the active ones.
     */
    @Synchronized
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun fetchAndActivate(): Task<Boolean> {
        val fetch = fetch(0L)
        if (!fetch.isSuccessful) return Tasks.forException(fetch.exception!!)
        return activate()
    }

    fun ensureInitialized(): Task<Void?> = Tasks.forResult(null)

    fun getLong(key: String): Long = getValue(key).asLong()

    fun getString(key: String): String = getValue(key).asString()

    /**
     * The activated fetched value, else the default, else an empty value (false / 0 / "").
     */
    @Synchronized
    fun getValue(key: String): FirebaseRemoteConfigValue =
        FirebaseRemoteConfigValue(active[key] ?: defaults[key] ?: "")

    private fun readServer(): Map<String, String> {
        val path = System.getProperty(SERVER_FILE_PROPERTY)
        if (path.isNullOrBlank()) throw IOException("Remote config server not set")
        val file = File(path)
        if (!file.isFile) throw IOException("Remote config server not reachable: $path")
        val properties = Properties()
        file.inputStream().use { properties.load(it) }
        return properties.stringPropertyNames().associateWith { properties.getProperty(it) }
    }

    companion object {
        private const val SERVER_FILE_PROPERTY = "firebase.remoteconfig.file"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
