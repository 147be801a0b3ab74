/*
 * RecyclerView adapter that binds each title and detail pair to one row of a feature list. Each
 * bind writes the pair's first value to the title view and its second to the details view. On
 * Android 10 (API 29) and newer it also justifies the details text by word spacing. The adapter
 * holds no state beyond the list, and the list's size is the item count.
 */
package com.pelsanex.framework.ui.activities.subscription

import android.os.Build
import android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelsanex.framework.R
import com.google.android.material.textview.MaterialTextView

/**
 * Declared with the generic ViewHolder type, so binding reaches the row's views only through
 * lookups on itemView.
 */
class FeaturesAdapter(private val listFeatures: List<Pair<String, String>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_subscription_feature, parent, false)
        )

    override fun onBindViewHolder(itemHolder: RecyclerView.ViewHolder, position: Int) {
        val feature = listFeatures[position]

        itemHolder.itemView.apply {
            findViewById<MaterialTextView>(R.id.title).text = feature.first

            findViewById<MaterialTextView>(R.id.details).text = feature.second

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                findViewById<MaterialTextView>(R.id.details).justificationMode = JUSTIFICATION_MODE_INTER_WORD
            }
        }
    }

    override fun getItemCount() = listFeatures.size

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
