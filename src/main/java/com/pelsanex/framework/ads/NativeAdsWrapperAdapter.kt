/*
 * Wraps a caller's RecyclerView adapter and interleaves native ads at fixed intervals, each ad
 * stored in a SparseArray under its absolute position in the combined list. Ads arrive one at a
 * time through fillListWithAd, which places each one nativeStep rows after the previous ad. Every
 * position without an ad is translated back to the wrapped adapter's index for view types and
 * binding. Ad rows use view type 600 and are filled either by the default template layout or by an
 * optional CustomNativeAdViewHolder. Each instance is appended to a shared companion list at
 * construction.
 */
package com.pelsanex.framework.ads

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.keyIterator
import androidx.recyclerview.widget.RecyclerView
import com.pelsanex.framework.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.math.min

class NativeAdsWrapperAdapter(
    userAdapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>,
    nativeStep: Int,
    customHolder: CustomNativeAdViewHolder? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var nativeStep = 0

    private lateinit var userAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    private lateinit var nativeAdList: SparseArray<NativeAd>

    private var customHolder: CustomNativeAdViewHolder? = null

    init {
        // The wrapped adapter only ever gets holders it created itself, since onCreateViewHolder
        // delegates every type but 600, so the cast does not mix holder types.
        @Suppress("UNCHECKED_CAST")
        this.userAdapter = userAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        this.nativeStep = nativeStep
        this.customHolder = customHolder
        nativeAdList = SparseArray()
        allAdapters.add(this)
    }

    /**
     * Lets callers supply their own ad row: onCreateViewHolder builds the view, and fillNative
     * binds an ad, or null, into it.
     */
    abstract class CustomNativeAdViewHolder {
        abstract fun onCreateViewHolder(parent: ViewGroup): View
        abstract fun fillNative(view: View, nativeAd: NativeAd?)
    }

    /**
     * Inner so it can reach customHolder; without one, a null ad hides the template view and a
     * non-null one is set on it and shown.
     */
    inner class NativeCreatedAdViewHolder(itemView: View) : NativeAdViewHolder(itemView) {


        override fun fillNative(nativeAd: NativeAd?) {
            if (customHolder != null) {
                customHolder!!.fillNative(itemView, nativeAd)
            } else {
                if (nativeAd != null) {
                    itemView.findViewById<TemplateView>(R.id.native_item).setNativeAd(nativeAd)
                    itemView.findViewById<TemplateView>(R.id.native_item).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TemplateView>(R.id.native_item).visibility = View.GONE
                }

            }

        }

    }

    /**
     * Returns false when the next slot is taken or not below itemCount. Example with nativeStep 5
     * and 5 user items: slot 4 is free and 4 < 5, so the ad goes at index 4 and user item 4 moves
     * to index 5; with only 4 user items the slot is rejected.
     */
    fun fillListWithAd(nativeAd: NativeAd): Boolean {
        val nextAdPosition = findNextAdPosition()
        if (!canUseThisPosition(nextAdPosition)) {
            return false
        }
        nativeAdList.put(nextAdPosition, nativeAd)
        notifyItemInserted(nextAdPosition)

        // Drops ads at or past the last index, so no ad sits at the end of the list. The keys are
        // copied and walked from the highest, so removing one neither skips a key nor moves the rest.
        nativeAdList.keyIterator().asSequence().toList().asReversed().forEach {
            if (it >= itemCount - 1) {
                nativeAdList.remove(it)
                notifyItemRemoved(it)
            }
        }
        return true
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 600 marks ad rows, so the wrapped adapter must not use 600 as a view type of its own.
        return if (viewType == 600)
            if (customHolder != null) {
                NativeCreatedAdViewHolder(customHolder!!.onCreateViewHolder(parent))
            } else NativeCreatedAdViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_native_ad, parent, false)
            )
        else userAdapter.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NativeAdViewHolder) {
            // When ads are turned off, ad rows stay in the count but collapse to a hidden 0 by 0
            // item, so no positions need recalculating.
            if (AdsHelper.shouldShow()) {
                holder.fillNative(nativeAdList.get(position))
                holder.itemView.visibility = View.VISIBLE
                holder.itemView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            } else {
                holder.itemView.visibility = View.GONE
                holder.itemView.layoutParams =
                    RecyclerView.LayoutParams(0, 0)
            }


        } else {
            userAdapter.onBindViewHolder(holder, getPositionInUserAdapter(position))
        }

    }

    override fun getItemCount(): Int {
        return getNativeAdsCount() + getUserAdapterItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        return if (isNativeAdPosition(position)) {
            600
        } else {
            userAdapter.getItemViewType(getPositionInUserAdapter(position))
        }
    }

    private fun getNativeAdsCount() = nativeAdList.size()

    private fun getUserAdapterItemCount() = userAdapter.itemCount

    private fun isNativeAdPosition(position: Int): Boolean {

        return nativeAdList.get(position) != null
    }

    private fun getPositionInUserAdapter(position: Int): Int {
        // Subtracts the ads placed before position, capped by how many exist. With nativeStep 5
        // and ads at 4 and 9, position 10 gives 10 - min(2, 2) = 8 and position 6 gives 6 - 1 = 5.
        // This holds only while ads fill consecutive slots from the first one.
        return position - min(nativeAdList.size(), position / nativeStep)
    }

    private fun findNextAdPosition(): Int {
        // The first ad goes at nativeStep - 1 and each later one nativeStep past the highest key;
        // for example, nativeStep 3 gives 2, 5, 8.
        return if (nativeAdList.size() > 0) nativeAdList.keyAt(nativeAdList.size() - 1) + nativeStep else nativeStep - 1
    }

    private fun canUseThisPosition(position: Int): Boolean {

        return nativeAdList.get(position) == null && itemCount > position
    }


    abstract class NativeAdViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        abstract fun fillNative(nativeAd: NativeAd?)
    }

    companion object {
        /**
         * Holds every instance created, each added in init.
         */
        val allAdapters: ArrayList<NativeAdsWrapperAdapter> = arrayListOf()
    }
}
