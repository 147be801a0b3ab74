/*
 * Lists the PDF files in the app's external "PDFfiles" directory and lets the user narrow the list
 * with a search box. loadFiles rebuilds the adapter's allFiles from disk and publishes it, newest
 * first, as the adapter's files. The search listener works out files from allFiles on each
 * keystroke without reading the disk again. The adapter is created in onViewCreated, so loadFiles
 * does nothing before then; onResume reloads each time.
 */
package com.pelmelio.imagetopdf.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.imagetopdf.R
import com.pelsanex.framework.ui.PelsaNexFragment
import java.io.File

class FilesFragment : PelsaNexFragment() {

    private var filesAdapter: FilesAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // loadFiles is passed by reference so the adapter can call it to trigger a reload from
        // disk.
        filesAdapter = FilesAdapter(requireContext(), ::loadFiles)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = filesAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<SearchView>(R.id.search_view)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning false leaves submit to SearchView's default handling, since
                    // filtering already happens on every text change.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    val updatedFiles = if (newText.isNotEmpty()) {
                        filesAdapter!!.allFiles.filter {
                            it.name.contains(newText, ignoreCase = true)
                        }.sortedBy {
                            // Matches are ordered by where the query first appears: for "report",
                            // report.pdf (index 0) comes before my_report.pdf (index 3). sortedBy
                            // is stable, so ties keep allFiles order.
                            it.name.indexOf(newText, ignoreCase = true)
                        }
                    } else {
                        // An empty query restores the full list in the same newest-first order
                        // that loadFiles uses.
                        filesAdapter!!.allFiles.sortedByDescending { it.lastModified() }
                    }
                    filesAdapter!!.files = updatedFiles
                    filesAdapter!!.notifyDataSetChanged()
                    return true
                }

            })
    }

    override fun onResume() {
        super.onResume()
        loadFiles()
    }

    fun loadFiles() {
        // Calls made before onViewCreated, such as from the activity's permission callback, are
        // ignored.
        if (filesAdapter != null) {
            filesAdapter!!.allFiles.clear()
            // getExternalFilesDir can return null, and the !! then throws instead of continuing.
            val dirPath =
                requireContext().getExternalFilesDir("PDFfiles")!!.absoluteFile.toString()
            val directory = File(dirPath)
            // When the directory is missing or cannot be listed, allFiles stays empty after the
            // clear, so an empty list is published below.
            if (directory.exists() && directory.isDirectory && directory.listFiles() != null) {
                directory.listFiles()?.forEach {
                    // Only names ending in lowercase .pdf are kept; case matters here, unlike in
                    // the search.
                    if (it.name.endsWith(".pdf"))
                        filesAdapter!!.allFiles.add(it)
                }
            } else {
                Toast.makeText(requireContext(), "No files there!", Toast.LENGTH_LONG).show()
            }
            filesAdapter!!.files = filesAdapter!!.allFiles.sortedByDescending { it.lastModified() }
            filesAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
