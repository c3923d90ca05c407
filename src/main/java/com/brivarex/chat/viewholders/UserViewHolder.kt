/*
 * Binds a User2 to a list row and reports row taps as adapter positions through a PublishProcessor
 * the caller passes in.
 */
package com.brivarex.chat.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.loadAvatar
import kotlinx.android.synthetic.main.item_user.view.*

class UserViewHolder(
    itemView: View,
    clickPublisher: io.reactivex.processors.PublishProcessor<Int>
) : RecyclerView.ViewHolder(itemView) {
    init {
        itemView.constWrapper.setOnClickListener {
            // The position is read at tap time, so it may be NO_POSITION while the row is being
            // removed.
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun bind(user: User2) {
        itemView.userPhoto.loadAvatar(
            user.photo,
            user.fullName,
            user.userId,
            dpToPx(6)
        )
        itemView.userName.text = user.fullName
        // Unselected rows clear the image because recycled views may still show a previous user's
        // tick.
        if (user.selected) itemView.imgTick!!.setImageResource(
            R.drawable.ic_tick
        )
        else itemView.imgTick!!.setImageDrawable(null)
    }

}
