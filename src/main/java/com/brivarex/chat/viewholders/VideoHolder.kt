package com.brivarex.chat.viewholders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.ResourceIds.ViewIds
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.HelperUtils
import io.reactivex.h.b_2

/**
 * The click reports only the position. Which part of the card was tapped is not distinguished.
 */
class VideoHolder(private val context: Context, itemView: View, clickPublisher: b_2<Int>) :
    RecyclerView.ViewHolder(itemView) {
    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun bind(video: VideoStoryEntity, pos: Int) {
        GlideHelper.with(context)
            .load(video.origin.imageUrl)
            .placeholderId(R.drawable.ic_placeholder)
            .into(itemView.findViewById<ImageView>(ViewIds.imgChallengePic))

        val imgAvatar = itemView.findViewById<ImageView>(ViewIds.imgAvatar)
        // Passes the row position, not a user id, and draws a 15dp avatar.
        HelperUtils.loadAvatar(imgAvatar, video.user.photo, video.name, pos, HelperUtils.dpToPx(15))

        val tvUserName = itemView.findViewById<TextView>(ViewIds.tvUserName)
        tvUserName.text = video.user.fullName
    }
}
