/*
 * Renders one leaderboard row. A tap sends only the row's adapter position into the publisher.
 * Binding fills the avatar, the name with a fallback, the rank, which comes from the list
 * position, and the trimmed score. It then colours the background by whether the row's user is the
 * current user.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.helpers.loadAvatar
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import io.reactivex.processors.PublishProcessor

class LeaderboardViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: PublishProcessor<Int>,
    private val currentUserId: Long
) : RecyclerView.ViewHolder(itemView) {
    private val imgPhoto: ImageView = itemView.findViewById(R.id.imgPhoto)
    private val tvName: TextView = itemView.findViewById(R.id.tvName)
    private val tvRate: TextView = itemView.findViewById(R.id.tvRate)
    private val tvNumber: TextView = itemView.findViewById(R.id.tvNumber)
    private val constWrapper = itemView.findViewById<ConstraintLayout>(R.id.constWrapper)

    init {
        itemView.setOnClickListener { clickPublisher.onNext(adapterPosition) }
    }

    fun bind(user: User2, position: Int) {
        imgPhoto.loadAvatar(user.photo, user.fullName, user.userId)
        // A name made only of spaces counts as empty and gets the fallback string, but a non-blank
        // name is shown untrimmed.
        tvName.text =
            if (user.fullName.trim().isNotEmpty()) user.fullName else context.getString(R.string.pleasTellMeYoutName)
        // The rank is one-based, so position 0 shows "1".
        tvNumber.text = (position + 1).toString()
        tvRate.text = user.sum.trim()

        // Both branches set a colour, so a recycled row never keeps the highlight from the user it
        // showed before.
        if (user.userId != currentUserId) {
            constWrapper.setBackgroundColor(ContextCompat.getColor(context, R.color.paleGray))
        } else {
            constWrapper.setBackgroundColor(
                ContextCompat.getColor(context, R.color.adminMessageHoverBackground)
            )
        }
    }
}
