/*
 * Callbacks for moving items by position, ending a move and dismissing an item.
 */
package com.pelmelio.imagetopdf.utils

interface ItemTouchAdapterHelper {
    fun onItemMove(fromPosition: Int, toPosition: Int)
    fun onMoved()
    fun onItemDismiss(position: Int)
}
