/*
 * Fills an empty-state row of a RecyclerView with the image and title the caller passes in.
 */
package com.brivarex.chat.viewholders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_empty.view.*

class EmptyViewHolder(
    private val context: Context,
    itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setEmptyState(imageId: Int, title: String) {
        itemView.imgEmptyType.setImageResource(imageId)
        // The title is trimmed so surrounding whitespace does not show.
        itemView.tvEmptyTitle.text = title.trim()
    }

}
