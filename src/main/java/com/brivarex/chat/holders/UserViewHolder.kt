/*
 * Shows one member in a user list: bind loads the avatar through loadAvatar, sets the full name
 * and shows a role badge chosen from the access level string, while taps and long presses on the
 * wrapper go to two separate processors as the adapter position.
 */
package com.brivarex.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.loadAvatar
import io.reactivex.processors.PublishProcessor

class UserViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: PublishProcessor<Int>,
    longClickPublisher: PublishProcessor<Int>
) : RecyclerView.ViewHolder(itemView) {

    private val avatar = itemView.findViewById<ImageView>(R.id.imgUserPhoto)
    private val name = itemView.findViewById<TextView>(R.id.tvUserName)
    private val status = itemView.findViewById<ImageView>(R.id.imgStatus)

    private val wrapper = itemView.findViewById<ConstraintLayout>(R.id.consWrapper)

    init {
        wrapper.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
        wrapper.setOnLongClickListener {
            longClickPublisher.onNext(adapterPosition)
            // Returning true consumes the long press, so the click listener does not also fire for
            // the same touch.
            return@setOnLongClickListener true
        }
    }


    fun bind(user: User2, accessLevel: String) {

        avatar.loadAvatar(user.photo, user.fullName, user.userId)

        name.text = user.fullName

        // Matching is exact and case-sensitive: only "admin" and "creator" get a badge, and any
        // other value, such as "Admin" or "member", hides it.
        when (accessLevel) {
            "admin" -> {
                status.setBackgroundResource(R.drawable.mw_ic_selected)
                status.visibility = View.VISIBLE
            }
            "creator" -> {
                status.setBackgroundResource(R.drawable.ic_easychat_channel_user_owner)
                status.visibility = View.VISIBLE
            }
            else -> {
                // Every branch sets visibility because a recycled holder may still show the
                // previous user's badge.
                status.visibility = View.GONE
            }
        }
    }
}
