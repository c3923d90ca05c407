/*
 * Puts a VideoView with an image cover over it into the row's videoContainer. Binding code calls
 * setCover, setVideoPath and setAutoPlay, then prepareVideo loads the path. playVideo hides the
 * cover and starts; pauseVideo pauses and shows the cover again. onVisible does nothing here, so
 * playback on becoming visible comes from subclasses that override it.
 */
package com.brivarex.chat.autoPlayVideo

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.helpers.GlideApp

/**
 * A row that plays a video in its videoContainer: the cover shows until the video plays.
 * AAH_CustomRecyclerView calls onVisible when enough of the row shows and onHidden when it
 * scrolls away; with auto play set, a visible row plays its video.
 */
abstract class AutoPlayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val videoView = VideoView(itemView.context)
    private val coverView = ImageView(itemView.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private var videoPath: String? = null
    private var prepared = false
    var isAutoPlay = false
        private set

    init {
        // The cover is added after the video, so it draws above it. Without a videoContainer
        // neither view is shown.
        itemView.findViewById<ViewGroup>(R.id.videoContainer)?.let { container ->
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            container.addView(videoView, params)
            container.addView(coverView, params)
        }
        // The video loops once the player is ready.
        videoView.setOnPreparedListener { player ->
            player.isLooping = true
            prepared = true
        }
    }

    fun setCover(url: String?) {
        GlideApp.with(itemView.context).load(url).into(coverView)
        coverView.visibility = View.VISIBLE
    }

    fun setVideoPath(path: String?) {
        videoPath = path
        prepared = false
    }

    fun prepareVideo() {
        val path = videoPath ?: return
        // A null path returns early and an empty one is ignored, so the VideoView keeps whatever
        // it had.
        if (path.isNotEmpty()) videoView.setVideoPath(path)
    }

    fun setAutoPlay(autoPlay: Boolean) {
        isAutoPlay = autoPlay
    }

    fun playVideo() {
        // With no path the cover stays and nothing starts.
        if (videoPath.isNullOrEmpty()) return
        coverView.visibility = View.GONE
        videoView.start()
    }

    fun pauseVideo() {
        if (videoView.isPlaying) videoView.pause()
        coverView.visibility = View.VISIBLE
    }

    open fun onVisible() {
    }

    open fun onHidden() {
        pauseVideo()
    }
}
