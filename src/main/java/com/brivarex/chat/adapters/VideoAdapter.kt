/*
 * Shows story videos with the item_story_single_3 layout through VideoHolder, and gives each
 * holder the entity and its row position at bind time. Every holder shares one processor, returned
 * by getClickPublisher, so all tapped positions arrive on one stream as integers, not as videos.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.viewholders.VideoHolder
import io.reactivex.processors.PublishProcessor

class VideoAdapter(private val context: Context, private var videos: List<VideoStoryEntity>) : RecyclerView.Adapter<VideoHolder>() {

    private val clickPublisher: PublishProcessor<Int> = PublishProcessor.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_story_single_3, parent, false)
        return VideoHolder(context, view, clickPublisher)
    }

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: VideoHolder, position: Int) {
        holder.bind(videos[position], position)
    }

    fun getClickPublisher(): PublishProcessor<Int> = clickPublisher
}
