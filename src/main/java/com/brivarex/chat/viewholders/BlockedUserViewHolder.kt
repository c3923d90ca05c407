/*
 * Shows a blocked user's name and avatar in a list row and reports taps as (tag, position) pairs
 * on a shared PublishProcessor. The "user" tag marks a tap on the row and "unblock" a tap on its
 * button, so one subscriber can tell them apart.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.R
import com.brivarex.chat.helpers.loadAvatar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.User
import io.reactivex.processors.PublishProcessor

class BlockedUserViewHolder(itemView: View,clickPublisher: PublishProcessor<Pair<String,Int>>) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.setOnClickListener {
            // The position is read when the tap happens, not at bind time, so it follows the
            // holder if the list shifts.
            clickPublisher.onNext(Pair("user",adapterPosition))
        }
        itemView.findViewById<TextView>(R.id.unBlockBtn).setOnClickListener{
            clickPublisher.onNext(Pair("unblock",adapterPosition))
        }
    }


    fun bindUser(user: User) {
        itemView.findViewById<TextView>(R.id.userName).text = user.fullName
        itemView.findViewById<ImageView>(R.id.userPhoto).loadAvatar(user.photo, user.fullName, user.userId)
    }
}
