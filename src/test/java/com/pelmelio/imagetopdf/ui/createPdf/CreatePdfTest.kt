/*
 * Tests CreatePdfActivity's multi-step wizard under Robolectric. Images are added on the pages
 * step from a gallery provider, a folder or the capture screen; later steps set size, grey and
 * password options, and the last step converts the images into a PDF that is read back with iText.
 * The helpers pick files through Gallery, click the fixed tiles after the image rows, and move the
 * paused clock in small steps so that the conversion and its animations run. setUp() must register
 * Gallery and clear FileProvider's cache before the activity is built.
 */
package com.pelmelio.imagetopdf.ui.createPdf

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.itextpdf.text.exceptions.BadPasswordException
import com.itextpdf.text.pdf.PRStream
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfImageObject
import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.advance
import com.pelmelio.imagetopdf.assertSharesPdf
import com.pelmelio.imagetopdf.clearFileProviderCache
import com.pelmelio.imagetopdf.idleUntil
import com.pelmelio.imagetopdf.ui.captureImage.CaptureImageActivity
import com.pelmelio.imagetopdf.utils.PDFConvert
import kotlinx.android.synthetic.main.activity_capture_image.*
import kotlinx.android.synthetic.main.activity_create_pdf.*
import kotlinx.android.synthetic.main.item_image.view.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/** A gallery app's provider: content://gallery/images/N serves files[N] under its file name. */
class Gallery : ContentProvider() {
    private fun file(uri: Uri) = files[uri.lastPathSegment!!.toInt()]
    override fun onCreate() = true
    /**
     * Answers every query with one DISPLAY_NAME row holding the file name with its extension,
     * whatever the projection asks for.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file(uri).name)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/*"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * This list is shared by all tests and never cleared; pick() appends to it and uses the
         * new last index, so earlier URIs keep pointing at their own files.
         */
        val files = mutableListOf<File>()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreatePdfTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CreatePdfActivity>
    private lateinit var activity: CreatePdfActivity
    /**
     * The single PagesFragment, whose view is the recycler of image rows followed by the fixed
     * tiles.
     */
    private val pages get() = activity.supportFragmentManager.fragments.filterIsInstance<PagesFragment>().single()
    private val recycler get() = pages.requireView() as RecyclerView
    /**
     * Names appear without extensions, so first.png is listed as first.
     */
    private val names get() = pages.imagesAdapter!!.images.map { it.name }

    @Before
    fun setUp() {
        clearFileProviderCache()
        ShadowLog.reset()
        // Frames (and so the Lottie animations) only run when a test moves the clock
        ShadowChoreographer.setPaused(true)
        // Granted up front for the folder listing and for camera capture.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Registers Gallery under the authority "gallery" used in pick()'s URIs.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        controller = Robolectric.buildActivity(CreatePdfActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    private fun idle() = advance(20)
    /**
     * Each poll moves the clock 50 ms before checking, for up to 20 s of real time, and the test
     * fails if done never holds.
     */
    private fun await(done: () -> Boolean) = assertTrue(idleUntil(20000) { advance(50); done() })

    /** Waits, with the clock held, until the conversion has handed its file to the working page. */
    private fun awaitConverted() = assertTrue(idleUntil(20000) { view(R.id.open_button).hasOnClickListeners() })
    private fun view(id: Int) = activity.findViewById<View>(id)

    private fun bitmap(w: Int, h: Int, color: Int = Color.rgb(200, 30, 30)) =
        Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).apply { eraseColor(color) }

    /**
     * Encodes a solid red bitmap as PNG or JPEG depending on how the name ends, creating the
     * folder first.
     */
    private fun image(dir: File, name: String, w: Int, h: Int): File {
        dir.mkdirs()
        val format = if (name.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        return File(dir, name).apply { outputStream().use { bitmap(w, h).compress(format, 90, it) } }
    }

    /**
     * Reads only the image header and returns width to height without decoding any pixels.
     */
    private fun size(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { it.outWidth to it.outHeight }

    /**
     * Idles first so the recycler has laid out the requested row; the !! fails for a row that is
     * off screen.
     */
    private fun holder(position: Int): RecyclerView.ViewHolder {
        idle()
        return recycler.findViewHolderForAdapterPosition(position)!!
    }

    /** Clicks a fixed tile: 0 add image, 1 add folder, 2 capture. */
    private fun tile(offset: Int) {
        // Tiles follow the image rows, so with two images the add-folder tile sits at position 3.
        holder(names.size + offset).itemView.performClick()
        idle()
    }

    /**
     * Answers the GET_CONTENT request with a ClipData holding one gallery URI per file: the first
     * URI starts the clip and the rest are added as items.
     */
    private fun pick(vararg files: File) {
        tile(0)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val uris = files.map { Gallery.files.add(it); Uri.parse("content://gallery/images/${Gallery.files.size - 1}") }
        val clip = ClipData.newRawUri("", uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        shadowOf(activity).receiveResult(request.intent, RESULT_OK, Intent().apply { clipData = clip })
        idle()
    }

    private fun next(times: Int = 1) = repeat(times) { activity.next_button.performClick(); idle() }

    /** The image drawn on the PDF's first page, decoded. */
    private fun pdfImage(reader: PdfReader): Bitmap {
        val xObjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT)
        val stream = PdfReader.getPdfObject(xObjects.get(xObjects.keys.first())) as PRStream
        val bytes = PdfImageObject(stream).imageAsBytes
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun wizardMakesOnePagePerImageFromPickerAndFolder() {
        pick(image(app.cacheDir, "first.png", 40, 30), image(app.cacheDir, "second.jpg", 20, 50))
        val folder = File(Environment.getExternalStorageDirectory(), "scans")
        image(folder, "a.jpg", 10, 10); image(folder, "b.png", 10, 10); image(folder, "c.JPEG", 10, 10)
        File(folder, "notes.txt").writeText("notes")
        File(folder, "notesjpg").writeText("notes") // the letters without a dot are no image
        // Adding the same folder twice still leaves three folder images, as the asserted names
        // show.
        repeat(2) {
            tile(1)
            val list = ShadowAlertDialog.getLatestAlertDialog().listView
            // Picks the row labelled scans in the folder dialog by its text rather than its
            // position.
            list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "scans" }, 0)
            idle()
        }
        assertEquals(listOf("first", "second"), names.take(2))
        // Folder images follow the picked ones in no fixed order, so they are sorted before
        // comparing.
        assertEquals(listOf("a", "b", "c"), names.drop(2).sorted())

        // Four taps lead from the pages step to the conversion page titled Creating PDF.
        next(4)
        assertEquals("Creating PDF", activity.title_view.text.toString())
        advance(3000) // a slow conversion: the progress keeps bouncing until the PDF is there
        awaitConverted()
        await { view(R.id.open_button).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view(R.id.share_button).visibility)
        assertEquals("Finish", activity.title_view.text.toString())

        // Resolves the output path, which is named after the first image and sits in the PDFfiles
        // folder.
        val pdf = PDFConvert.createPdfFile("first")
        assertEquals("PDFfiles", pdf.parentFile!!.name)
        val reader = PdfReader(pdf.path)
        assertEquals(5, reader.numberOfPages)
        // Fit to image (the default format) gives each page its image's size
        assertEquals(40f to 30f, reader.getPageSize(1).let { it.width to it.height })
        assertEquals(20f to 50f, reader.getPageSize(2).let { it.width to it.height })
        val pixel = pdfImage(reader).getPixel(5, 5)
        // The page image keeps the red test colour; the source has 200 red against 30 green, so
        // red must still lead green by more than 100.
        assertTrue(Color.red(pixel) - Color.green(pixel) > 100)

        // A viewer for application/pdf is registered so that the open button's VIEW intent
        // resolves.
        val viewer = ComponentName(app, "viewer.PdfViewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(activity).clearNextStartedActivities()
        view(R.id.open_button).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        view(R.id.share_button).performClick()
        // Share goes through a chooser, whose EXTRA_INTENT holds the SEND intent that is checked
        // for the PDF's content URI.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertSharesPdf(share, pdf)
    }

    @Test
    fun pagesStayWhenThePhoneTurns() {
        pick(image(app.cacheDir, "turned.png", 8, 8))
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // Getting the same instance back after the landscape change shows the activity was not
        // recreated, and the picked page is still listed.
        assertSame(activity, controller.get())
        assertEquals(listOf("turned"), names)
        next()
        assertEquals(1, activity.view_pager.currentItem)
    }

    @Test
    fun wizardStopsOnMissingInputAndAppliesSizeGreyAndPassword() {
        next()
        // With no images, the wizard stays on page 0 and only shows a toast.
        assertEquals("Select images first", ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.view_pager.currentItem)

        pick(image(app.cacheDir, "photo.png", 60, 40))
        next()
        // Format choice 1 asks for a width and height; the loop checks that each rejected input
        // keeps the wizard on page 1 and shows its message.
        activity.findViewById<Spinner>(R.id.spinner_format_image).setSelection(1)
        val width = activity.findViewById<EditText>(R.id.input_width)
        val height = activity.findViewById<EditText>(R.id.input_height)
        for ((w, h, message) in listOf(
            Triple("", "", "Enter width and height"),
            Triple("0", "10", "Width and height must be positive"),
            Triple("10", "-1", "Width and height must be positive")
        )) {
            width.setText(w); height.setText(h)
            next()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertEquals(1, activity.view_pager.currentItem)
        }
        width.setText("300"); height.setText("200")
        next()
        activity.findViewById<CheckBox>(R.id.grayscale_button).isChecked = true
        next()

        view(R.id.set_password_button).performClick()
        val passwordDialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(passwordDialog).view as EditText).setText("secret")
        passwordDialog.getButton(BUTTON_POSITIVE).performClick()
        idle()

        // A file already at the output path stops the step on page 3 with the exists dialog. Its
        // positive button accepts, and the next tap converts, replacing the file.
        val pdf = PDFConvert.createPdfFile("photo")
        pdf.writeText("an older file")
        next()
        val exists = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("File already exists!", shadowOf(exists).message.toString())
        assertEquals(3, activity.view_pager.currentItem)
        exists.getButton(BUTTON_POSITIVE).performClick()
        idle()
        next()
        awaitConverted()
        await { view(R.id.open_button).visibility == View.VISIBLE }

        // Without the password iText refuses the file; with it, the page has the requested 300 by
        // 200 size.
        assertThrows(BadPasswordException::class.java) { PdfReader(pdf.path) }
        val reader = PdfReader(pdf.path, "secret".toByteArray())
        assertEquals(300f to 200f, reader.getPageSize(1).let { it.width to it.height })
        val (r, g, b) = pdfImage(reader).getPixel(30, 20).let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }
        // Grey means the three channels nearly match; the red source, rgb(200, 30, 30), must come
        // out as a mid-dark grey between 40 and 100.
        assertTrue("$r $g $b", r in 40..100 && abs(r - g) <= 8 && abs(g - b) <= 8)
    }

    @Test
    fun failingImageLeadsToFailurePage() {
        // Text saved under a png name cannot be decoded, so the conversion fails.
        pick(File(app.cacheDir, "broken.png").apply { writeText("not an image") })
        next(4)
        assertTrue(idleUntil(20000) { activity.title_view.text.toString() == "Finish" })
        // The failure animation shows in place of the success one, and the error is logged under
        // the FirebaseCrashlytics tag.
        assertEquals(View.VISIBLE, view(R.id.animation_view2).visibility)
        assertEquals(View.GONE, view(R.id.animation_view).visibility)
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").isNotEmpty())
    }

    /**
     * Crop finishes the capture screen; the returned shadow carries its result code and intent for
     * the caller to hand on.
     */
    private fun runCapture(intent: Intent, act: (CaptureImageActivity) -> Unit): ShadowActivity {
        val capture = Robolectric.buildActivity(CaptureImageActivity::class.java, intent).setup().get()
        act(capture)
        capture.crop_button.performClick()
        await { capture.isFinishing }
        return shadowOf(capture)
    }

    @Test
    fun capturedPhotoIsAppendedAndEditingTurnsThePage() {
        pick(image(app.cacheDir, "picked.png", 40, 20))
        tile(2)
        val toCapture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureImageActivity::class.java.name, toCapture.intent.component!!.className)
        val captured = runCapture(toCapture.intent) { capture ->
            val camera = shadowOf(capture).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            // The capture screen asks the camera to write to EXTRA_OUTPUT; the test writes a 60 by
            // 30 JPEG there and reports success.
            val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            app.contentResolver.openOutputStream(output)!!.use { bitmap(60, 30).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(capture).receiveResult(camera.intent, RESULT_OK, Intent())
        }
        shadowOf(activity).receiveResult(toCapture.intent, captured.resultCode, captured.resultIntent)
        idle()
        val images = pages.imagesAdapter!!.images
        assertEquals(2, images.size)
        assertEquals("picked", images[0].name)
        // The photo is appended after the picked image and keeps the camera's size.
        assertEquals(60 to 30, size(images[1].path))

        holder(0).itemView.edit_button.performClick()
        val toEdit = shadowOf(activity).nextStartedActivityForResult
        // Editing passes the image's file path in the path extra.
        assertEquals(images[0].path, toEdit.intent.getStringExtra("path"))
        val edited = runCapture(toEdit.intent) { it.rotate_right.performClick() }
        shadowOf(activity).receiveResult(toEdit.intent, edited.resultCode, edited.resultIntent)
        idle()
        assertEquals(2, images.size)
        // Rotating right turns 40 by 20 into 20 by 40, and the page gets a new name while staying
        // at position 0 of 2.
        assertNotEquals("picked", images[0].name)
        assertEquals(20 to 40, size(images[0].path))
    }

    @Test
    fun pagesRemoveRenumbersAndDragMovesOnlyImages() {
        pick(image(app.cacheDir, "A.png", 8, 8), image(app.cacheDir, "B.png", 8, 8), image(app.cacheDir, "C.png", 8, 8))
        // ItemTouchHelper is attached as an item decoration; its private mCallback is read by
        // reflection so the test can drive moves directly.
        val helper = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val first = holder(0)
        val third = holder(2)
        val tile = holder(3)
        // Tiles give no movement flags and cannot be a drop target, while image rows can move.
        assertEquals(0, callback.getMovementFlags(recycler, tile))
        assertNotEquals(0, callback.getMovementFlags(recycler, first))
        assertFalse(callback.canDropOver(recycler, first, tile))

        // Moving A from 0 to 2 and then ending the drag gives B, C, A, and the shown numbers are
        // renumbered from 1.
        callback.onMove(recycler, first, third)
        callback.clearView(recycler, first)
        assertEquals(listOf("B", "C", "A"), names)
        assertEquals(listOf("1B", "2C", "3A"), (0..2).map { holder(it).itemView.let { v -> "${v.number_image.text}${v.name_image.text}" } })

        holder(0).itemView.remove_button.apply { performClick(); performClick() } // the second tap finds the row leaving
        assertEquals(listOf("C", "A"), names)
        assertEquals(listOf("1C", "2A"), (0..1).map { holder(it).itemView.let { v -> "${v.number_image.text}${v.name_image.text}" } })
    }
}
