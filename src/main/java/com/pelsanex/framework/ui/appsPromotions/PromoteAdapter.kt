/*
 * Binds promoted apps to rows. Each row loads the app's image URL with Glide, shows its title, and
 * starts the intent from IntentHelper.createIntentForGooglePlay when tapped. Assigning promoteList
 * does not notify the adapter, so a new list shows only after a notify call.
 */
package com.pelsanex.framework.ui.appsPromotions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelsanex.framework.R
import com.pelsanex.framework.utils.IntentHelper

/** Rows of promoted apps; a tap opens that app's store page. */
class PromoteAdapter(private val context: Context) : RecyclerView.Adapter<PromoteAdapter.ViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 until a list is assigned.
     */
    var promoteList: List<PromotedApp> = listOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photo: ImageView = itemView.findViewById(R.id.promote_photo)!!
        val title: TextView = itemView.findViewById(R.id.promote_title_app)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_promote_apps, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = promoteList[position]
        Glide.with(context).load(app.photo).into(holder.photo)
        holder.title.text = app.title
        // Set on every bind, so a recycled row opens the app it now shows.
        holder.itemView.setOnClickListener {
            context.startActivity(IntentHelper.createIntentForGooglePlay(context, app.packageName))
        }
    }

    override fun getItemCount(): Int = promoteList.size
}
