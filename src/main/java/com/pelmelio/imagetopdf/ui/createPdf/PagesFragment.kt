/*
 * Shows the page images of the PDF being built in a three-column grid and lets the user add,
 * reorder, capture and edit them. setupUI builds an ImagesAdapter from the hosting
 * CreatePdfActivity's images list and hands it the four action callbacks, so this fragment only
 * works inside that activity (the cast would throw otherwise). Each action first checks
 * permissions, then opens the image picker, the activity's folder dialog, or CaptureImageActivity
 * with request code 205 for a new page or 206 for an edited one. onActivityResult writes what
 * comes back into the adapter's list and refreshes the grid.
 */
package com.pelmelio.imagetopdf.ui.createPdf

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.ui.captureImage.CaptureImageActivity
import com.pelmelio.imagetopdf.utils.SimpleItemTouchHelperCallback
import com.pelsanex.framework.ui.PelsaNexFragment
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.github.alrenia.filepicker.SimpleFilePickerDialog

class PagesFragment : PelsaNexFragment() {
    companion object {
        /**
         * Tag passed with the folder dialog request in onAddFolder.
         */
        val PICK_DIALOG = "PICK_DIALOG"
    }

    /**
     * Stays null until onViewCreated runs setupUI, so the !! uses below assume the view already
     * exists; only this class can replace it.
     */
    var imagesAdapter: ImagesAdapter? = null
        private set

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_pages, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
    }

    private fun setupUI() {
        // The adapter triggers the add, folder, capture and edit flows by calling these function
        // references.
        imagesAdapter = ImagesAdapter(
            requireContext(),
            ::onAddImage,
            ::onAddFolder,
            ::onCaptureImage,
            ::onEditImage,
            (requireActivity() as CreatePdfActivity).images
        )
        with(requireView().findViewById<RecyclerView>(R.id.recycler_view)) {
            adapter = imagesAdapter
            layoutManager = GridLayoutManager(requireContext(), 3)
            // Keeps up to 25 offscreen item views cached so scrolling back does not rebind them.
            setItemViewCacheSize(25)
            isDrawingCacheEnabled = true
            drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
            // Builds the touch callback around the adapter, so touch gestures on grid items are
            // routed to it.
            ItemTouchHelper(object : SimpleItemTouchHelperCallback(imagesAdapter!!) {

            }).attachToRecyclerView(this)
        }
    }

    /**
     * The index travels to CaptureImageActivity and comes back in the result, so the 206 branch
     * replaces the same slot.
     */
    private fun onEditImage(index: Int) {
        val intent = Intent(requireContext(), CaptureImageActivity::class.java)
        val image = imagesAdapter!!.images[index]
        intent.putExtra("path", image.path)
        intent.putExtra("index", index)
        startActivityForResult(intent, 206)
    }

    private fun onAddFolder() {
        // Without storage permission it only asks (runtime requests exist from API 23 on) and
        // returns, so the user has to tap again once the permission is granted.
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= 23) {
                requireActivity().requestPermissions(
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    100
                )
            }
            return
        }

        (requireActivity() as CreatePdfActivity).showListItemDialog(
            "Select folder",
            Environment.getExternalStorageDirectory().absolutePath,
            SimpleFilePickerDialog.CompositeMode.FOLDER_ONLY_DIRECT_CHOICE_IMMEDIATE, PICK_DIALOG
        )
    }

    private fun onAddImage() {
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= 23) {
                requireActivity().requestPermissions(
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    100
                )
            }
            return
        }

        // Passing the current images as origin opens the picker with them already selected, which
        // is why its result replaces the whole list instead of being appended.
        with(ImagePicker.create(this)) {
            showCamera(false)
            origin(imagesAdapter!!.images)
            start()
        }
    }

    private fun onCaptureImage() {
        // Capturing needs both camera and storage permission; if either is missing, both are
        // requested together.
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= 23) {
                requireActivity().requestPermissions(
                    arrayOf(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 100
                )
            }
            return
        }

        val intent = Intent(requireContext(), CaptureImageActivity::class.java)
        startActivityForResult(intent, 205)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            imagesAdapter!!.apply {
                // Clear then addAll keeps the same list instance the adapter holds and swaps in
                // the picker's full selection.
                images.clear()
                images.addAll(ImagePicker.getImages(data))
                notifyDataSetChanged()
            }
            // Get a list of picked images
        } else if (requestCode == 205 && resultCode == Activity.RESULT_OK) {
            imagesAdapter!!.apply {
                // A captured page gets id 0 and takes its name and path from the result extras; it
                // is appended at the end.
                images.add(
                    Image(
                        0, data!!.getStringExtra("name"), data.getStringExtra("path")
                    )
                )
                notifyDataSetChanged()
            }
        } else if (requestCode == 206 && resultCode == Activity.RESULT_OK) {
            imagesAdapter!!.apply {
                // Overwrites the page at the returned index; if the extra is missing the index
                // falls back to 0, so the first page is replaced.
                images.set(
                    data!!.getIntExtra("index", 0),
                    Image(0, data.getStringExtra("name"), data.getStringExtra("path"))
                )
                notifyDataSetChanged()
            }
        }
    }
}
