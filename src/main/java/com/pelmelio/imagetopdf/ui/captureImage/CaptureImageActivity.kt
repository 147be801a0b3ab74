package com.pelmelio.imagetopdf.ui.captureImage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.ui.base.ScopedAppCompatActivity
import kotlinx.android.synthetic.main.activity_capture_image.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows one image so it can be rotated and saved as a new JPEG. Without extras the image is first
 * taken with the camera app. With "path" (and "index") extras that image is opened directly.
 * The result carries "name", "path" and, when it was given, "index".
 */
class CaptureImageActivity : ScopedAppCompatActivity() {

    private val REQUEST_IMAGE_CAPTURE = 1

    // The longer side of a decoded image is at most this many pixels
    private val MAX_SIDE = 2048

    /**
     * The file the camera app writes the photo into.
     */
    private var photoFile: File? = null

    /**
     * The image as shown, with every rotation made so far.
     */
    private var bitmap: Bitmap? = null

    /**
     * The page being edited. It is only passed back with the result.
     */
    private var index: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_image)

        rotate_right.setOnClickListener { rotateRight() }
        crop_button.setOnClickListener { saveImage() }

        if (intent.hasExtra("index")) index = intent.getIntExtra("index", 0)

        val path = intent.getStringExtra("path")
        if (path != null) openImage(File(path)) else takePhoto()
    }

    /**
     * The camera app writes the full size photo into a new file of ours, shared through the
     * FileProvider.
     */
    private fun takePhoto() {
        val file = newImageFile()
        photoFile = file

        val uri = FileProvider.getUriForFile(this, "com.pelmelio.imagetopdf", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_IMAGE_CAPTURE) return

        val file = photoFile
        if (resultCode == Activity.RESULT_OK && file != null) {
            // The photo is read from our own file, not from the returned intent
            openImage(file)
        } else {
            // Nothing was taken, so the file made for the camera is removed
            file?.delete()
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun openImage(file: File) {
        val decoded = decodeImage(file.absolutePath)
        if (decoded == null) {
            Toast.makeText(this, "Could not open the image", Toast.LENGTH_LONG).show()
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        bitmap = decoded
        iv_crop.setImageBitmap(decoded)
    }

    /**
     * Large photos are decoded at a power of two smaller size, e.g. a 4000x3000 photo becomes
     * 2000x1500.
     */
    private fun decodeImage(path: String): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        var sampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2
        }

        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return BitmapFactory.decodeFile(path, options)
    }

    /**
     * Turns the current image 90 degrees clockwise. Rotations add up.
     */
    private fun rotateRight() {
        val current = bitmap ?: return
        val matrix = Matrix()
        matrix.postRotate(90f)
        val rotated = Bitmap.createBitmap(current, 0, 0, current.width, current.height, matrix, true)
        bitmap = rotated
        iv_crop.setImageBitmap(rotated)
    }

    /**
     * Writes the current image into a new JPEG file off the main thread, then returns it to the
     * caller.
     */
    private fun saveImage() {
        val current = bitmap ?: return

        progress_bar.visibility = View.VISIBLE
        crop_button.isEnabled = false
        rotate_right.isEnabled = false

        launch(Dispatchers.IO) {
            val file: File? = try {
                val f = newImageFile()
                val written = FileOutputStream(f).use {
                    current.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                if (written) f else {
                    f.delete()
                    null
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }

            withContext(Dispatchers.Main) {
                progress_bar.visibility = View.GONE
                if (file == null) {
                    crop_button.isEnabled = true
                    rotate_right.isEnabled = true
                    Toast.makeText(this@CaptureImageActivity, "Could not save the image", Toast.LENGTH_LONG).show()
                    return@withContext
                }

                val result = Intent()
                result.putExtra("name", file.nameWithoutExtension)
                result.putExtra("path", file.absolutePath)
                index?.let { result.putExtra("index", it) }
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
    }

    /**
     * Creates an empty file with a name not used yet, e.g. "IMG_20240131_154501_123.jpg".
     */
    private fun newImageFile(): File {
        val folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        if (!folder.exists()) folder.mkdirs()

        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        var file = File(folder, "IMG_$stamp.jpg")
        var n = 1
        while (!file.createNewFile()) {
            file = File(folder, "IMG_${stamp}_$n.jpg")
            n++
        }
        return file
    }
}
