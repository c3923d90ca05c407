/*
 * Shows one user as an avatar and a name, and reports taps by pushing the row's adapter position
 * to the shared clickPublisher. When the bound user's id equals the userId given at construction,
 * the row uses the saved-message style for image and name instead of the user's photo and
 * fullName.
 */
package com.brivarex.chat.adapters

import com.brivarex.chat.R
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.showSavedMessageStyle
import io.reactivex.processors.PublishProcessor

class UserViewHolder(itemView: View, clickPublisher: PublishProcessor<Int>, private val userId:Long): RecyclerView.ViewHolder(itemView) {
    init {
        // The position is taken when the tap happens, so it reflects the row's current place in
        // the list.
        itemView.setOnClickListener { clickPublisher.onNext(adapterPosition) }
    }
    fun bind(user: User2) {
        if(user.userId == userId) {
            // On this path neither the photo nor fullName is set here; showSavedMessageStyle also
            // receives the name view.
            itemView.findViewById<ImageView>(R.id.imgAvatar).showSavedMessageStyle(textView = itemView.findViewById<StyledTextView>(R.id.tvName))
        }else {

            // On this path both the avatar and the name are written from the bound user.
            itemView.findViewById<ImageView>(R.id.imgAvatar).loadAvatar(user.photo, user.fullName,user.userId)
            itemView.findViewById<StyledTextView>(R.id.tvName).text=user.fullName
        }
    }
}
