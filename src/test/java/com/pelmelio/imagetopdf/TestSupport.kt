package com.pelmelio.imagetopdf

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Runs what is due on the main looper, letting background work finish, until [done] or [ms] pass. */
fun idleUntil(ms: Long = 5000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return done()
}

/** Advances the main looper's clock by [ms], running what falls due. */
fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** FileProvider caches its roots across tests, but each test gets new app folders. */
fun clearFileProviderCache() {
    val cache = FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** Points the remote-config stand-in at a properties file holding [values]. */
fun remoteValues(vararg values: Pair<String, Any>) {
    val file = File.createTempFile("remote", ".properties")
    file.writeText(values.joinToString("\n") { "${it.first}=${it.second}" })
    System.setProperty("firebase.remoteconfig.file", file.path)
}

/** Checks that [send] shares [pdf] as a content URI of the app's FileProvider that it may read. */
fun assertSharesPdf(send: Intent, pdf: File) {
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("content://com.pelmelio.imagetopdf", "${uri.scheme}://${uri.authority}")
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val read = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    assertArrayEquals(pdf.readBytes(), read)
}
