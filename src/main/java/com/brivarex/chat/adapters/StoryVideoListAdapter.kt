/*
 * Lists story videos in the item_photo_video layout through ChallengeViewHolder, and binds each
 * entity with its position. Holders report clicks on one shared processor as pairs of a
 * ChallengeClickType and a position, so a single subscriber can tell the click types apart.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.viewholders.ChallengeViewHolder
import io.reactivex.processors.PublishProcessor

class StoryVideoListAdapter(private val context: Context, private var videos: List<VideoStoryEntity>) : RecyclerView.Adapter<ChallengeViewHolder>() {

    /**
     * Each pair keeps the click type and the row position together in one emission.
     */
    private val clickPublisher: PublishProcessor<Pair<ChallengeViewHolder.ChallengeClickType, Int>> = PublishProcessor.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChallengeViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_photo_video, parent, false)
        return ChallengeViewHolder(context, view, clickPublisher)
    }

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: ChallengeViewHolder, position: Int) {
        holder.bind(videos[position], position)
    }

    fun getClickPublisher(): PublishProcessor<Pair<ChallengeViewHolder.ChallengeClickType, Int>> = clickPublisher
}
