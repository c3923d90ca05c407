package com.brivarex.chat.viewholders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.ResourceIds
import com.brivarex.chat.entities.User
import com.brivarex.chat.helpers.HelperUtils
import com.brivarex.chat.helpers.customviews.StyledTextView
import io.reactivex.h.b_2

class ContactViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: b_2<Int>
) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    /**
     * The row for the current user gets the saved-message style in place of a name and avatar.
     */
    fun bindContact(user: User, currentUserId: Long) {
        if (user.userId == currentUserId) {
            HelperUtils.showSavedMessageStyle(itemView.findViewById(ResourceIds.ViewIds.pic_contact),textView = itemView.findViewById<StyledTextView>(ResourceIds.ViewIds.name_contact))
        } else {
            itemView.findViewById<StyledTextView>(ResourceIds.ViewIds.name_contact).text = user.fullName
            HelperUtils.loadAvatar(itemView.findViewById(ResourceIds.ViewIds.pic_contact), user.photo, user.fullName, user.userId)
        }
        // The description is hidden on every bind, whichever branch ran.
        itemView.findViewById<StyledTextView>(ResourceIds.ViewIds.des_contact).visibility = View.GONE
    }
}
