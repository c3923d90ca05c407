/*
 * Binds one contact row and reports clicks as an index into the contact list rather than a raw
 * adapter position, by subtracting the rows placed above the contacts.
 */
package com.brivarex.chat.adapters

import com.brivarex.chat.helpers.loadAvatar
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.helpers.customviews.StyledTextView
import io.reactivex.processors.PublishProcessor

class ContactViewHolder2(itemView: View, clickPublisher: PublishProcessor<Int>): RecyclerView.ViewHolder(itemView) {

    init {

        // The first three rows are headers and the summary row
        itemView.setOnClickListener {
            // For example, a click on adapter row 5 publishes 2, the third contact.
            clickPublisher.onNext(adapterPosition -3)

        }
    }

    fun bindContact(contact: Int) {
        itemView.findViewById<ImageView>(R.id.pic_contact).loadAvatar("", "A $layoutPosition", adapterPosition)
        itemView.findViewById<StyledTextView>(R.id.name_contact).setText("A $layoutPosition")
        itemView.findViewById<StyledTextView>(R.id.des_contact).visibility = View.GONE
    }
}
