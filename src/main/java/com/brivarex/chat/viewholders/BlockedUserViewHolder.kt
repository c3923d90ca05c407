package com.brivarex.chat.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.ResourceIds
import com.brivarex.chat.entities.User
import com.brivarex.chat.helpers.HelperUtils
import io.reactivex.h.b_2

/**
 * Both clicks publish a tag and a row position, so subscribers tell a row tap ("user") from an
 * unblock tap by the string.
 */
class BlockedUserViewHolder(itemView: View,clickPublisher: b_2<Pair<String,Int>>) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.setOnClickListener {
            // The position is read at click time, not bind time, so it follows later moves; it can
            // be NO_POSITION (-1) while the row is being removed.
            clickPublisher.onNext(Pair("user",adapterPosition))
        }
        itemView.findViewById<TextView>(ResourceIds.ViewIds.unBlockBtn).setOnClickListener{
            clickPublisher.onNext(Pair("unblock",adapterPosition))
        }
    }


    fun bindUser(user: User) {
        itemView.findViewById<TextView>(ResourceIds.ViewIds.userName).text = user.fullName
        HelperUtils.loadAvatar(
            itemView.findViewById(ResourceIds.ViewIds.userPhoto),
            user.photo,
            user.fullName,
            user.userId
        )
    }
}
