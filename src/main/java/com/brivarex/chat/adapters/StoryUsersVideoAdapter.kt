/*
 * Drives an auto-playing list of story videos through two bind paths. A full bind sets the cover
 * and the file path, prepares the video, binds the entity and turns on auto-play. A payload bind,
 * started by performAction, only rebinds the entity. Holders send taps on a public processor as
 * pairs of an action and a position.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.brivarex.chat.R
import com.brivarex.chat.autoPlayVideo.AutoPlayAdapter
import com.brivarex.chat.autoPlayVideo.AutoPlayViewHolder
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.viewholders.VideoCardHolder
import io.reactivex.processors.PublishProcessor

/**
 * onCreateViewHolder only ever creates VideoCardHolder, which the casts in both bind
 * methods depend on.
 */
class StoryUsersVideoAdapter(private val context: Context, private var videos: List<VideoStoryEntity>) : AutoPlayAdapter() {

    val clickPublisher: PublishProcessor<Pair<VideoCardHolder.VideoAction, Int>> = PublishProcessor.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoPlayViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_story_single, parent, false)
        return VideoCardHolder(context, view, clickPublisher)
    }

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: AutoPlayViewHolder, position: Int) {

        (holder as VideoCardHolder).run {

            setCover(videos[position].cover)
            setVideoPath(videos[position].filePath)
            // The path is set before prepareVideo is called. Every full bind, including the ones
            // refresh causes, prepares the video again.
            prepareVideo()
            bind(videos[position], position, false)

            holder.setAutoPlay(true)
        }
    }

    override fun onBindViewHolder(holder: AutoPlayViewHolder, position: Int, payloads: MutableList<Any>) {

        // RecyclerView passes an empty list when the change carries no payload, for example after
        // refresh. Those binds go to the superclass.
        if (payloads.size == 0) {
            super.onBindViewHolder(holder, position, payloads)

        } else {

            (holder as VideoCardHolder).run {

                // Only the first payload is read, although RecyclerView can merge several
                // notifications into one list. A payload that is not a VideoAction throws
                // ClassCastException. Example: performAction(3, CLICK_LIKE) arrives here with
                // [CLICK_LIKE] and calls bind(videos[3], 3, true).
                val action = payloads[0] as VideoCardHolder.VideoAction

                when (action) {

                    VideoCardHolder.VideoAction.CLICK_VIDEO -> {

                        bind(videos[position], position, false)
                    }

                    VideoCardHolder.VideoAction.CLICK_LIKE -> {

                        bind(videos[position], position, true)
                    }

                    // Other actions carry no row change.
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Rebinds one row with the action as its payload, so the row is redrawn without preparing its
     * video again.
     */
    fun performAction(position: Int, action: VideoCardHolder.VideoAction) {
        notifyItemChanged(position, action)
    }

    fun refresh() {
        // Every visible row goes through the full bind again, so each one prepares its video
        // again.
        notifyDataSetChanged()
    }
}
