/*
 * Renders one chat row with an avatar, the name and the chat type in upper case. Taps are reported
 * as the row's adapter position through the shared processor, so the subscriber maps that index
 * back to its own list.
 */
package com.brivarex.chat.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.ChatSnapshot
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.loadAvatar
import io.reactivex.processors.PublishProcessor

class ContactViewHolder(itemView: View,val clickPublisher : PublishProcessor<Int>) : RecyclerView.ViewHolder(itemView) {

    fun bind(searchFields: ChatSnapshot.Chat) {
        val pic = itemView.findViewById(R.id.pic_contact) as ImageView
        pic.loadAvatar(
            searchFields.photo,
            searchFields.name,
            searchFields.id
        )

        val name = itemView.findViewById(R.id.name_contact) as StyledTextView
        name.setText(searchFields.name)

        val des = itemView.findViewById(R.id.des_contact) as StyledTextView
        // type must be non-null, because !! throws otherwise.
        des.setText(searchFields.type!!.toUpperCase())
    }

    /**
     * The listener is set once per holder. adapterPosition is read at tap time, so the reported
     * index follows the holder when it is rebound to another row.
     */
    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }
}
