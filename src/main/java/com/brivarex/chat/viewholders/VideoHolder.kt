/*
 * Binds a compact video story tile with the origin cover, the poster's avatar and name, and emits
 * the tile's adapter position on the shared processor when it is tapped.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.loadAvatar
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.GlideHelper
import io.reactivex.processors.PublishProcessor

class VideoHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Int>) :
    RecyclerView.ViewHolder(itemView) {
    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    /**
     * The cover goes into the challenge image view, and the avatar call gets the story name and
     * position with a 15 dp size while the label shows the user's full name.
     */
    fun bind(video: VideoStoryEntity, pos: Int) {
        GlideHelper.with(context)
            .load(video.origin.cover)
            .placeholder(R.drawable.ic_placeholder)
            .into(itemView.findViewById<ImageView>(R.id.imgChallengePic))

        val imgAvatar = itemView.findViewById<ImageView>(R.id.imgAvatar)
        imgAvatar.loadAvatar(video.user.photo, video.name, pos, dpToPx(15))

        val tvUserName = itemView.findViewById<TextView>(R.id.tvUserName)
        tvUserName.text = video.user.fullName
    }
}
