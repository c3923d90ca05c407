package com.brivarex.chat.autoPlayVideo

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that plays the videos of its visible AutoPlayViewHolder rows: after each scroll,
 * a row showing at least visiblePercent of its height is told onVisible (only the first such row
 * with playOnlyFirstVideo), and every other row onHidden.
 */
class AAH_CustomRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var activity: Activity? = null
    private var playOnlyFirstVideo = false
    private var checkForMp4 = true
    private var downloadPath: String? = null
    private var downloadVideos = false
    private var visiblePercent = 100f
    private var visibleHolder: AutoPlayViewHolder? = null

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updatePlaying()
            }
        })
    }

    @Suppress("FunctionName")
    fun set_act(activity: Activity) {
        this.activity = activity
    }

    fun setPlayOnlyFirstVideo(playOnlyFirstVideo: Boolean) {
        this.playOnlyFirstVideo = playOnlyFirstVideo
    }

    /**
     * Whether only urls ending in .mp4 are taken as videos.
     */
    fun setCheckForMp4(checkForMp4: Boolean) {
        this.checkForMp4 = checkForMp4
    }

    fun setDownloadPath(downloadPath: String) {
        this.downloadPath = downloadPath
    }

    fun setDownloadVideos(downloadVideos: Boolean) {
        this.downloadVideos = downloadVideos
    }

    fun setVisiblePercent(visiblePercent: Float) {
        this.visiblePercent = visiblePercent
    }

    fun stopVideos() {
        for (i in 0 until childCount) {
            (getChildViewHolder(getChildAt(i)) as? AutoPlayViewHolder)?.onHidden()
        }
        visibleHolder = null
    }

    private fun updatePlaying() {
        var found = false
        val rect = Rect()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val holder = getChildViewHolder(child) as? AutoPlayViewHolder ?: continue
            val shown = child.height > 0 && child.getLocalVisibleRect(rect) &&
                    rect.height() * 100f / child.height >= visiblePercent
            if (shown && holder.isAutoPlay && !(playOnlyFirstVideo && found)) {
                found = true
                if (visibleHolder !== holder) {
                    visibleHolder = holder
                    holder.onVisible()
                }
            } else {
                if (visibleHolder === holder) visibleHolder = null
                holder.onHidden()
            }
        }
    }
}
