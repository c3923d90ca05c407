/*
 * Shows one contact row and publishes only its adapter position when tapped, so the subscriber
 * must find the User in its own data. bindContact picks one of two looks: a saved-messages style
 * for the signed-in user, or the normal name and avatar.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.R
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.showSavedMessageStyle
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.User
import com.brivarex.chat.helpers.customviews.StyledTextView
import io.reactivex.processors.PublishProcessor

class ContactViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: PublishProcessor<Int>
) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun bindContact(user: User, currentUserId: Long) {
        // For example, with currentUserId 42 and user.userId 42, showSavedMessageStyle fills both
        // the picture and the name view, and user.fullName is never shown.
        if (user.userId == currentUserId) {
            itemView.findViewById<ImageView>(R.id.pic_contact).showSavedMessageStyle(textView = itemView.findViewById<StyledTextView>(R.id.name_contact))
        } else {
            itemView.findViewById<StyledTextView>(R.id.name_contact).text = user.fullName
            itemView.findViewById<ImageView>(R.id.pic_contact).loadAvatar(user.photo, user.fullName, user.userId)
        }
        // The description line is hidden in both branches.
        itemView.findViewById<StyledTextView>(R.id.des_contact).visibility = View.GONE
    }
}
