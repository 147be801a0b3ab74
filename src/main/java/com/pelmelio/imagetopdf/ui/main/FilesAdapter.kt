/*
 * Binds a list of PDF files to rows showing each file's name and size. A row opens its file on
 * tap. Long-pressing a row or tapping its more button opens a context menu to open, rename, share
 * or delete the file. Rename and delete change the file on disk and then call refreshAll so the
 * owner can reload the list. The list itself is whatever the owner last assigned to files.
 */
package com.pelmelio.imagetopdf.ui.main

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.utils.openPdf
import com.pelmelio.imagetopdf.utils.sharePdf
import com.pelsanex.framework.utils.Utils
import java.io.File

class FilesAdapter(private val context: Context, private val refreshAll: () -> Unit): RecyclerView.Adapter<FilesAdapter.ViewHolder>() {

    /**
     * Each listener set here reads files[position] when it fires, using the position from this
     * bind rather than one looked up at click time.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Set the file name
        holder.itemView.findViewById<TextView>(R.id.file_name).text = files[position].name

        // Set the description of the item
        "PDF file      ${Formatter.formatShortFileSize(context, files[position].length())}".apply {
            holder.itemView.findViewById<TextView>(R.id.file_desc).text = this
        }

        // On click open the pdf file
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                context.openPdf(files[position])
            }
        })

        // Context menu with the file actions
        holder.itemView.setOnCreateContextMenuListener { contextMenu, view, contextMenuInfo ->
            contextMenu.setHeaderTitle("Select The Action")
            // Open option
            contextMenu.add("Open").setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener{
                override fun onMenuItemClick(p0: MenuItem?): Boolean {
                    context.openPdf(files[position])
                    return true
                }
            })
            // Rename option
            contextMenu.add("Rename").setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(p0: MenuItem?): Boolean {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Rename file")
                    builder.setMessage("Enter new name:")

                    // Edit text for the new file name
                    val input = EditText(context)
                    input.setText(files[position].nameWithoutExtension)
                    input.isSingleLine = true
                    builder.setView(input)

                    // On set button when clicked the user defined name is set
                    builder.setPositiveButton("SET", object: DialogInterface.OnClickListener{
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            val newName = input.text.toString()
                            // Checks if the new name is at least 3 characters long
                            if (newName.length < 3) {
                                Toast.makeText(context, "Name must be at least 3 characters long", Toast.LENGTH_LONG).show()
                                return
                            }

                            // Example: for /docs/scan.pdf, removing the suffix "scan.pdf" leaves
                            // /docs/, and entering "report" gives /docs/report.pdf in the same
                            // folder.
                            val newPath = files[position].path.removeSuffix(files[position].name) + newName + "." + files[position].extension
                            val newFile = File(newPath)
                            // Renaming onto another PDF would replace it, so an existing name is refused.
                            if (newFile.exists()) {
                                Toast.makeText(context, "A file with this name already exists", Toast.LENGTH_LONG).show()
                                return
                            }
                            // renameTo reports failure by returning false; the user gets a toast,
                            // but the list is still refreshed below.
                            if (!files[position].renameTo(newFile)) {
                                Toast.makeText(context, "The file could not be renamed", Toast.LENGTH_LONG).show()
                            }

                            // Runs whenever the rename got past both checks, whether or not
                            // renameTo succeeded.
                            refreshAll.invoke()
                        }
                    })

                    // Cancel button when clicked the dialog disappears
                    builder.setNegativeButton("CANCEL", object: DialogInterface.OnClickListener{
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            return
                        }

                    })

                    builder.show()
                    // The margins of 22 and 2, passed through Utils.toPx, are applied after
                    // show(); requestLayout makes the input, which is already on screen, lay out
                    // again with them.
                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT)
                    params.setMargins(Utils.toPx(22f, context).toInt(), 0, Utils.toPx(2f, context).toInt(), 0)
                    input.layoutParams = params
                    input.requestLayout()

                    return true
                }
            })
            // Share option
            contextMenu.add("Share").setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(p0: MenuItem?): Boolean {
                    context.sharePdf(files[position])
                    return true
                }

            })
            // Delete option
            contextMenu.add("Delete").setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(p0: MenuItem?): Boolean {
                    AlertDialog
                        .Builder(context)
                        .setTitle("Delete PDF")
                        .setMessage("Are you sure you want to delete ${files[position].name}?")
                        .setPositiveButton("DELETE")
                        { _, _ ->
                            // When delete button is clicked, delete the pdf file and hide the item
                            files[position].delete()
                            // The row is first removed from the adapter, then refreshAll lets the
                            // owner reload the list from disk.
                            notifyItemRemoved(position)
                            refreshAll.invoke()
                        }
                        .setNegativeButton("CANCEL")
                        { _, _ ->

                        }
                        .show()
                    return true
                }

            })
        }

        // On click of the more button show the context menu
        holder.itemView.findViewById<ImageView>(R.id.more_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Opens the same context menu that a long press on the row shows.
                holder.itemView.showContextMenu()
            }

        })
    }

    /**
     * The owner replaces this list as a whole; assigning it does not notify the adapter, so the
     * caller must trigger a redraw.
     */
    var files: List<File> = emptyList()
    val allFiles: ArrayList<File> = ArrayList()

    override fun getItemCount(): Int {
        // The count comes only from files, so rows match the list last assigned.
        return files.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The item_file layout must contain the file_name, file_desc and more_button views that
        // onBindViewHolder looks up.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file, parent, false))
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    }
}
