// Stand-in for the simple folder picker library (not served by any registry): a dialog listing the
// folders inside a path, with ".." to go up. Tapping a folder closes it and hands the folder's
// absolute path to the host activity's InteractionListenerString.onResult.
package com.github.alrenia.filepicker

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File

class SimpleFilePickerDialog : DialogFragment() {

    enum class CompositeMode {
        FOLDER_ONLY_DIRECT_CHOICE_IMMEDIATE
    }

    interface InteractionListenerString {
        fun onResult(dialogTag: String, requestCode: Int, extras: Bundle): Boolean
        fun showListItemDialog(title: String?, path: String?, mode: CompositeMode?, tag: String?)
    }

    /** Folders shown for the current path, in list order after the optional "..". */
    private var folders: List<File> = emptyList()
    private var hasParentEntry = false

    fun title(title: String?): SimpleFilePickerDialog {
        requireArguments().putString(ARG_TITLE, title)
        return this
    }

    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        listFolders(adapter)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString(ARG_TITLE))
            .setAdapter(adapter, null)
            .create()
        // Own click handling, so ".." can re-list without the dialog closing.
        dialog.listView.setOnItemClickListener { _, _, position, _ ->
            if (hasParentEntry && position == 0) {
                currentPath().parentFile?.let { requireArguments().putString(ARG_PATH, it.absolutePath) }
                listFolders(adapter)
            } else {
                val chosen = folders[position - if (hasParentEntry) 1 else 0]
                val listener = requireActivity() as InteractionListenerString
                val dialogTag = tag ?: ""
                dismiss()
                listener.onResult(dialogTag, 0, Bundle().apply {
                    putString(SELECTED_SINGLE_PATH, chosen.absolutePath)
                })
            }
        }
        return dialog
    }

    private fun currentPath(): File =
        File(requireArguments().getString(ARG_PATH) ?: Environment.getExternalStorageDirectory().absolutePath)

    private fun listFolders(adapter: ArrayAdapter<String>) {
        val path = currentPath()
        folders = (path.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        hasParentEntry = path.parentFile != null
        adapter.clear()
        if (hasParentEntry) adapter.add("..")
        adapter.addAll(folders.map { it.name })
    }

    companion object {
        const val SELECTED_SINGLE_PATH = "simpleListDialogselectedSinglePath"
        private const val ARG_PATH = "path"
        private const val ARG_MODE = "mode"
        private const val ARG_TITLE = "title"

        @JvmStatic
        fun build(path: String?, mode: CompositeMode?): SimpleFilePickerDialog =
            SimpleFilePickerDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_PATH, path)
                    putString(ARG_MODE, mode?.name)
                }
            }
    }
}
