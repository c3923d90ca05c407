/*
 * Shows a video story's origin cover in a photo tile and emits the tile's adapter position on the
 * shared processor when it is tapped, leaving the reaction to the subscriber.
 */
package com.brivarex.chat.viewholders

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.GlideHelper
import io.reactivex.processors.PublishProcessor

class PhotoHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Int>) :
    RecyclerView.ViewHolder(itemView) {
    init {

        itemView.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    /**
     * The cover comes from the story's origin, not its user, and the image view is looked up on
     * every bind rather than cached.
     */
    fun bind(video: VideoStoryEntity, pos: Int) {
        GlideHelper.with(context)
            .load(video.origin.cover)
            .placeholder(R.drawable.ic_placeholder)
            .into(itemView.findViewById<ImageView>(R.id.imgPhoto))
    }
}
