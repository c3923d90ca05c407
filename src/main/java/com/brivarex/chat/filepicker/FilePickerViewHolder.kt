/*
 * Base holder for file picker rows. Subclasses fill the row in bind and may release resources in
 * onRecycled. The shared click listener reports the row's adapter position to the callback.
 */
package com.brivarex.chat.filepicker

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class FilePickerViewHolder(context: Context, itemView: View, fpItemClickCallback: FpItemClickCallback) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(fpItem: FpItem)

    init {
        // Forwards item clicks together with this holder's position.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The position can be RecyclerView.NO_POSITION (-1) if the row is clicked while
                // the adapter is changing.
                fpItemClickCallback.onItemClick(adapterPosition)
            }
        })
    }


    open fun onRecycled() {}
}
