// Stand-in for the image picker library (not served by any registry): start() asks the system
// picker (ACTION_GET_CONTENT, image/*, several allowed) for images, and getImages turns its result
// into Image entries placed after the origin images given at start().
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.model.Image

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
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        fragment.startActivityForResult(intent, RC_IMAGE_PICKER)
    }

    companion object {
        const val RC_IMAGE_PICKER = 553

        /** Copy of the origin list taken by the last start(). */
        private var startOrigin: List<Image> = emptyList()

        @JvmStatic
        fun create(fragment: Fragment): ImagePicker = ImagePicker(fragment)

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null

        /**
         * The origin images, then one Image per returned Uri whose path is not already listed.
         * A file Uri gives its file path, any other Uri its string form; the name is the last
         * path segment without its extension, e.g. file:///sdcard/DCIM/cat.png gives "cat".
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
                val path = (if (uri.scheme == "file") uri.path else null) ?: uri.toString()
                if (images.any { it.path == path }) continue
                images.add(Image(0, nameOf(uri), path))
            }
            return images
        }

        private fun nameOf(uri: Uri): String {
            val segment = uri.lastPathSegment ?: return ""
            val dot = segment.lastIndexOf('.')
            return if (dot > 0) segment.substring(0, dot) else segment
        }
    }
}
