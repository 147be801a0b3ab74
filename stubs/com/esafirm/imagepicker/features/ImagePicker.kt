// Stand-in for the image picker library (not served by any registry): start() asks the system
// picker (ACTION_GET_CONTENT, image/*, several allowed) for images, and getImages turns its result
// into Image entries placed after the origin images given at start(). Picked content is copied
// into the app's files, since the app reads every page image from a file path.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePicker private constructor(private val fragment: Fragment) {

    private var origin = ArrayList<Image>()

    /** The system picker has no camera entry, so this only keeps the builder chain. */
    fun showCamera(show: Boolean): ImagePicker = this

    fun origin(images: ArrayList<Image>): ImagePicker {
        origin = images
        return this
    }

    @Suppress("DEPRECATION")
    fun start() {
        startOrigin = ArrayList(origin)
        appContext = fragment.requireContext().applicationContext
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        fragment.startActivityForResult(intent, RC_IMAGE_PICKER)
    }

    companion object {
        const val RC_IMAGE_PICKER = 553

        /** Copy of the origin list taken by the last start(). */
        private var startOrigin: List<Image> = emptyList()

        /** The app's context, kept by start() to read and copy what the picker returns. */
        private var appContext: Context? = null

        @JvmStatic
        fun create(fragment: Fragment): ImagePicker = ImagePicker(fragment)

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null

        /**
         * The origin images, then one Image per returned Uri whose path is not already listed.
         * A file Uri gives its file path, any other Uri a copy of its content (see [copyOf]); the
         * name is the file name without its extension, e.g. file:///sdcard/DCIM/cat.png gives "cat".
         */
        @JvmStatic
        fun getImages(data: Intent?): List<Image> {
            val images = ArrayList(startOrigin)
            val uris = ArrayList<Uri>()
            data?.data?.let { uris.add(it) }
            data?.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
            }
            for (uri in uris) {
                val file = (if (uri.scheme == "file") uri.path?.let { File(it) } else copyOf(uri)) ?: continue
                if (images.any { it.path == file.path }) continue
                images.add(Image(0, nameOf(file.name), file.path))
            }
            return images
        }

        /**
         * Copies a content Uri into files/picked/<hash of the Uri>/<display name>, so the same
         * item picked again gives the same path. Null without a context or readable content.
         */
        private fun copyOf(uri: Uri): File? {
            val context = appContext ?: return null
            val resolver = context.contentResolver
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: return null
            val file = File(context.filesDir, "picked/${uri.toString().hashCode()}/$name")
            file.parentFile!!.mkdirs()
            resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
            return file
        }

        private fun nameOf(segment: String): String {
            val dot = segment.lastIndexOf('.')
            return if (dot > 0) segment.substring(0, dot) else segment
        }
    }
}
