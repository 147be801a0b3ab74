/*
 * Runs a five-page wizard that collects images, a page format, image settings and an output name
 * and password, then builds a PDF from them. The fragments list is the shared state: the next
 * button checks the current page by reading widgets straight out of the fragments at fixed indices
 * (0 pages, 1 page setup, 2 image settings, 3 save, 4 working), and each page that passes its
 * check moves the pager forward. Reaching page 4 gathers every setting and runs PDFConvert.convert
 * on an IO coroutine, then switches to the main dispatcher to report success or failure to the
 * working page. The activity also receives the file picker's results and adds the image files from
 * a chosen folder to the pages adapter.
 */
package com.pelmelio.imagetopdf.ui.createPdf

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Typeface.BOLD
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.ui.base.ScopedAppCompatActivity
import com.pelmelio.imagetopdf.utils.PDFConvert
import com.pelmelio.imagetopdf.utils.joinToSpannedString
import com.pelsanex.framework.ads.AdsHelper
import com.pelsanex.framework.ui.PelsaNexFragment
import com.esafirm.imagepicker.model.Image
import com.github.alrenia.filepicker.SimpleFilePickerDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.android.synthetic.main.activity_create_pdf.*

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CreatePdfActivity : ScopedAppCompatActivity(), SimpleFilePickerDialog.InteractionListenerString {

    /**
     * Request code that onRequestPermissionsResult matches, so only this storage request is
     * handled there.
     */
    private val REQUEST_STORAGE_PERMISSION = 321

    /**
     * Assigned in setupUI after the listeners are registered; every index used elsewhere depends
     * on the order of the list built there.
     */
    private lateinit var fragments: List<PelsaNexFragment>

    /**
     * Passed as the pages to convert, and its first entry's name is the default PDF name. The
     * activity reads this list but never fills it.
     */
    val images = arrayListOf<Image>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_pdf)

        // The request does not block setup: setupUI runs either way, and a refusal only produces a
        // toast.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_STORAGE_PERMISSION
            )
        }

        setupUI()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty result array counts as a refusal, the same as an explicit denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Please allow storage permission in settings", Toast.LENGTH_LONG).show()
        }
    }

    private fun setupUI() {

        close_button.setOnClickListener { finish() }

        back_button.setOnClickListener {
            // The page-change listener hides this button on page 0, so it normally steps back from
            // page 1 or later.
            view_pager.currentItem = view_pager.currentItem - 1
        }

        next_button.setOnClickListener {

            // Checked before any per-page validation; if the pages fragment has no adapter yet,
            // the click is logged as an exception and otherwise ignored.
            if ((fragments[0] as PagesFragment).imagesAdapter == null) {
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Image adapter null"))
                return@setOnClickListener
            }

            when (view_pager.currentItem) {
                0 -> {
                    val imagesAdapter = (fragments[0] as PagesFragment).imagesAdapter!!

                    if (imagesAdapter.images.isEmpty()) {
                        Toast.makeText(this, "Select images first", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }

                    // Pre-fills the name on the save page when leaving page 0. requireView works
                    // here only because offscreenPageLimit keeps every page's view created.
                    if (fragments[3].requireView().findViewById<EditText>(R.id.input_pdf_name).text.toString().isBlank()) {
                        fragments[3].requireView().findViewById<EditText>(R.id.input_pdf_name).setText(images[0].name)
                    }
                }
                1 -> {

                    // Width and height are checked only when the format spinner is at position 1.
                    // For example, "0" fails the positive check, while "" or "abc" throws
                    // NumberFormatException and shows the "Enter width and height" message.
                    if (fragments[1].requireView().findViewById<Spinner>(R.id.spinner_format_image).selectedItemPosition == 1) {

                        try {
                            val w = fragments[1].requireView().findViewById<EditText>(R.id.input_width).text.toString().toFloat()
                            if (w <= 0f) {
                                Toast.makeText(this, "Width and height must be positive", Toast.LENGTH_LONG).show()
                                return@setOnClickListener
                            }


                            val h = fragments[1].requireView().findViewById<EditText>(R.id.input_height).text.toString().toFloat()
                            if (h <= 0f) {
                                Toast.makeText(this, "Width and height must be positive", Toast.LENGTH_LONG).show()
                                return@setOnClickListener
                            }
                        } catch (e: NumberFormatException) {
                            Toast.makeText(this, "Enter width and height", Toast.LENGTH_LONG).show()
                            return@setOnClickListener
                        }

                    }
                }
                // Page 2 has no checks and falls through to else. On page 3 a blank name is
                // replaced by the first image's name before the file is resolved.
                3 -> {
                    val editText = fragments[3].requireView().findViewById<EditText>(R.id.input_pdf_name)
                    var name = editText.text.toString()
                    if (name.isBlank()) {
                        name = images[0].name
                        fragments[3].requireView().findViewById<EditText>(R.id.input_pdf_name).setText(name)
                    }

                    // If the target file already exists, the pager stays on page 3. Choosing
                    // Delete only removes the file, so the user must press next again to continue.
                    val file = PDFConvert.createPdfFile(name)
                    if (file.exists()) {
                        AlertDialog.Builder(this)
                                .setMessage("File already exists!")
                                .setPositiveButton("Delete") { _, _ ->
                                    try {
                                        file.delete()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                                .show()
                        return@setOnClickListener
                    }
                }
                else -> {

                }
            }

            // Reached only when the current page's checks did not return early.
            view_pager.currentItem = view_pager.currentItem + 1

            // Entering page 4 hides the close button and the bottom bar, which prevents navigating
            // away or starting a second conversion while this one runs.
            if (view_pager.currentItem == 4) {
                close_button.visibility = View.GONE
                bottom_bar.visibility = View.GONE

                val outName = fragments[3].requireView().findViewById<EditText>(R.id.input_pdf_name).text.toString()
                val outPassword = (fragments[3] as SavePDFFragment).password
                // Pages
                val pages = images

                // Page setup
                val format = fragments[1].requireView().findViewById<Spinner>(R.id.spinner_format_image).selectedItemPosition
                // toFloatOrNull gives null for empty or non-numeric fields, which is expected when
                // a format other than position 1 is selected.
                val width = fragments[1].requireView().findViewById<EditText>(R.id.input_width).text.toString().toFloatOrNull()
                val height = fragments[1].requireView().findViewById<EditText>(R.id.input_height).text.toString().toFloatOrNull()
                val isLandscape = fragments[1].requireView().findViewById<RadioButton>(R.id.landscape_button).isChecked
                val rect = PDFConvert.makeFormat(format, width, height, isLandscape)

                // Image settings
                val useGrayscale = fragments[2].requireView().findViewById<CheckBox>(R.id.grayscale_button).isChecked
                // Spinner positions are passed to PDFConvert as raw indexes, so changing the order
                // of either spinner's items changes their meaning.
                val compressionLevel = fragments[2].requireView().findViewById<Spinner>(R.id.spinner_quality_compression).selectedItemPosition

                // Make Pdf
                val last: WorkingFragment = fragments[4] as WorkingFragment
                // Sets up the working page before the background job starts, so it is ready for
                // the result callbacks.
                last.setupUI()

                // launch is called on the activity itself as a coroutine scope, so the conversion
                // and its follow-up coroutines belong to that scope.
                launch(Dispatchers.IO) {
                    try {
                        PDFConvert.convert(pages, outName, rect, useGrayscale, compressionLevel, outPassword) {
                            // The converter's result is held for one second before it is passed to
                            // the working page. The inner launch on Dispatchers.Main is needed
                            // because the view updates must run on the UI thread.
                            launch {
                                delay(1000)

                                launch(Dispatchers.Main) {
                                    last.creationSuccessful(it) {
                                        // Title 5 selects the "Finish" branch of setCurrentTitle.
                                        setCurrentTitle(5)
                                        AdsHelper.showInterstitial(this@CreatePdfActivity, "CreatedSuccessInterstitial")
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from the conversion is reported and printed, then the
                        // failure UI is shown on the main thread.
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()

                        launch(Dispatchers.Main) {
                            setCurrentTitle(5)
                            last.creationFailed()
                            AdsHelper.showInterstitial(this@CreatePdfActivity, "CreatedFailInterstitial")
                        }
                    }
                }
            }
        }

        // Safe to call before the fragments list exists, because setCurrentTitle only touches the
        // title views.
        setCurrentTitle(0)

        fragments = listOf(PagesFragment(), PageSetupFragment(), ImageSettingsFragment(), SavePDFFragment(), WorkingFragment())
        // A limit of 10 is above the five pages, so every fragment's view stays created; the
        // requireView calls in the next handler depend on this.
        view_pager.offscreenPageLimit = 10
        view_pager.adapter = ViewPagerAdapter(supportFragmentManager)
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                (fragments[position] as PelsaNexFragment).logSelect()
                // INVISIBLE rather than GONE keeps the button's space, so the bar layout does not
                // shift between pages.
                back_button.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
                setCurrentTitle(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
    }

    @SuppressLint("SetTextI18n")
    fun setCurrentTitle(page: Int) {

        // For pages 0 to 3, builds a breadcrumb in which the current step is bold and highlighted.
        // For example, page 2 gives "Pages | Page setup | Image settings | Save PDF" with only
        // "Image settings" styled.
        if (page < 4) {
            val arr = listOf("Pages", "Page setup", "Image settings", "Save PDF")
            flow_text.visibility = View.VISIBLE
            flow_text.text = arr.mapIndexed { index, t ->
                if (index == page) {
                    SpannableString(t).apply {
                        setSpan(StyleSpan(BOLD), 0, t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(ForegroundColorSpan(resources.getColor(R.color.highlightText)), 0, t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else {
                    SpannableString(t)
                }
            }.joinToSpannedString(" | ")

            title_view.text = arr[page]
        } else if (page == 4) {
            flow_text.visibility = View.GONE
            title_view.text = "Creating PDF"
        } else {
            flow_text.visibility = View.GONE
            title_view.text = "Finish"
        }
    }

    /**
     * getItem returns the existing instances from fragments rather than new ones. With this
     * behavior flag, only the visible page is resumed.
     */
    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment = fragments[position]
        override fun getCount(): Int = fragments.size
    }

    /**
     * Handles only the pick dialog's tag and returns false on every path.
     */
    override fun onResult(dialogTag: String, requestCode: Int, extras: Bundle): Boolean {
        if (dialogTag == PagesFragment.PICK_DIALOG) {
            // Only the single-path key is read; a path that is not a directory adds nothing.
            if (extras.containsKey("simpleListDialogselectedSinglePath")) {
                val selectedPath = extras.getString("simpleListDialogselectedSinglePath")
                if (selectedPath != null) {
                    val imagesAdapter = (fragments[0] as PagesFragment).imagesAdapter
                    if (imagesAdapter == null) {
                        FirebaseCrashlytics.getInstance().recordException(RuntimeException("Image adapter null"))
                        return false
                    }
                    val file = File(selectedPath)
                    if (file.isDirectory) {
                        // A null from listFiles is treated as an empty folder, and subfolders are
                        // not searched.
                        for (f in file.listFiles() ?: arrayOf()) {
                            for (ext in listOf("jpg", "png", "jpeg")) {
                                // The name is lowercased first, so "IMG.JPG" matches "jpg". A file
                                // can match at most one of the three extensions.
                                if (f.name.lowercase(Locale.ROOT).endsWith(".$ext")) {
                                    // Files are deduplicated by absolute path, so picking the same
                                    // folder twice adds nothing new.
                                    if (!imagesAdapter.images.any { it.path == f.absolutePath }) {
                                        val path = f.absolutePath
                                        // Takes the text between the last "/" and the last ".",
                                        // for example "/sdcard/Pics/cat.png" becomes "cat".
                                        val name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."))
                                        imagesAdapter.images.add(Image(0, name, path))
                                    }
                                }
                            }
                        }

                        // The adapter is notified once, after all of the folder's files have been
                        // checked.
                        imagesAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        return false
    }

    /**
     * Builds and shows the picker with the given tag; the selection comes back through onResult
     * under that tag.
     */
    override fun showListItemDialog(title: String?, path: String?, mode: SimpleFilePickerDialog.CompositeMode?, tag: String?) {
        SimpleFilePickerDialog.build(path, mode)
                .title(title)
                .show(this, tag)
    }
}
