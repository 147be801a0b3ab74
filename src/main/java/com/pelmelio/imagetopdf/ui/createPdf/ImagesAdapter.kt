/*
 * Shows the picked images as numbered rows with Glide thumbnails, followed by three fixed action
 * rows: add image, add folder and capture. getItemViewType picks each row's type, and both
 * onCreateViewHolder and onBindViewHolder switch on that type. Drags and removals change the
 * images list in place, so any holder of that list sees the new order and contents. Each change is
 * followed by notify calls that keep the rows in step.
 */
package com.pelmelio.imagetopdf.ui.createPdf

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.utils.ItemTouchAdapterHelper
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.model.Image
import kotlinx.android.synthetic.main.item_image.view.*
import java.util.Collections

class ImagesAdapter(
    private val context: Context,
    private val onAddImage: () -> Unit,
    private val onAddFolder: () -> Unit,
    private val onCaptureImage: () -> Unit,
    private val onEditImage: (Int) -> Unit,
    val images: ArrayList<Image>
) : RecyclerView.Adapter<ImagesAdapter.ViewHolder>(), ItemTouchAdapterHelper {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutResId = when (viewType) {
            1 -> {
                R.layout.item_add_image
            }
            2 -> {
                R.layout.item_add_folder
            }
            3 -> {
                R.layout.item_capture_image
            }
            else -> {
                R.layout.item_image
            }
        }

        val v = LayoutInflater.from(context).inflate(layoutResId, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            1 -> {
                holder.itemView.setOnClickListener { onAddImage.invoke() }
            }
            2 -> {
                holder.itemView.setOnClickListener { onAddFolder.invoke() }
            }
            3 -> {
                holder.itemView.setOnClickListener { onCaptureImage.invoke() }
            }
            else -> {
                // The label is the one-based position at bind time. It stays correct only because
                // removals and finished drags rebind the affected rows.
                holder.itemView.number_image.text = (position + 1).toString()
                holder.itemView.name_image.text = images[position].name
                Glide.with(context).load(images[position].path).into(holder.itemView.image_view)
                holder.itemView.remove_button.setOnClickListener {
                    // adapterPosition is read at click time because the bound position goes stale
                    // after moves or removals. It is NO_POSITION while this row is being removed.
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) onItemDismiss(holder.adapterPosition)
                }
                holder.itemView.edit_button.setOnClickListener {
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) onEditImage(holder.adapterPosition)
                }
            }
        }

    }

    /**
     * With 4 images, positions 0–3 are image rows (type 0). Position 4 is add image (1), 5 is add
     * folder (2) and 6 is capture (3), matching getItemCount of 7.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            images.size + 2 -> 3
            images.size + 1 -> 2
            images.size -> 1
            else -> 0
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = images.size + 3

    /**
     * Moves the item by adjacent swaps, so every item in between shifts by one. For example,
     * moving from 0 to 2 swaps (0,1) and then (1,2). Indexes at or beyond images.size, which are
     * the action rows, throw IndexOutOfBoundsException. The exception is printed and
     * notifyItemMoved is skipped.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        try {
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(images, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(images, i, i - 1)
                }
            }

            notifyItemMoved(fromPosition, toPosition)
        }catch (e:IndexOutOfBoundsException){
            e.printStackTrace();
        }
    }

    /**
     * notifyItemMoved does not rebind the moved rows, so a full refresh is needed to bring the
     * number labels in line with the new order.
     */
    override fun onMoved() {
        notifyDataSetChanged()
    }

    override fun onItemDismiss(position: Int) {
        images.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds the rows from the removed position to the last image so their numbers drop by
        // one. For example, removing index 2 of 5 leaves 4 images and rebinds positions 2–3.
        notifyItemRangeChanged(position, images.size - position)
    }

}
