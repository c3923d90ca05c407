/*
 * Shows story videos as item_story_video rows through PhotoHolder, which gets the entity and its
 * position at bind time. All holders share one processor, returned by getClickPublisher, that
 * carries tapped positions as integers. The list is read by index.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.viewholders.PhotoHolder
import io.reactivex.processors.PublishProcessor

class StoryVideoAdapter(private val context: Context, private var videos: List<VideoStoryEntity>) : RecyclerView.Adapter<PhotoHolder>() {

    private val clickPublisher: PublishProcessor<Int> = PublishProcessor.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_story_video, parent, false)
        return PhotoHolder(context, view, clickPublisher)
    }

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        holder.bind(videos[position], position)
    }

    fun getClickPublisher(): PublishProcessor<Int> = clickPublisher
}
