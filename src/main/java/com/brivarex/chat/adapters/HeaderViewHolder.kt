/*
 * Sets a header row's text from its adapter position: position 0 shows the best-contacts title and
 * position 2 the other-contacts title, while any other position leaves the text unchanged.
 */
package com.brivarex.chat.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R

class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    fun bindHeader(position: Int){
        if(position == 0)
            itemView.findViewById<TextView>(R.id.tvHeader).text = itemView.context.getString(R.string.best_contacts)
        else if(position == 2)
            itemView.findViewById<TextView>(R.id.tvHeader).text = itemView.context.getString(R.string.other_contacts)
    }
}
