/*
 * After every scroll, updatePlaying measures how much of each attached row shows and calls
 * onVisible or onHidden on its AutoPlayViewHolder. visibleHolder tracks the current player, so
 * onVisible fires only when the player changes. stopVideos hides every attached row and forgets
 * that holder. The setters only store the threshold and first-only flag that updatePlaying reads.
 */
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

    private var playOnlyFirstVideo = false
    /**
     * A percentage of a row's height, 0 to 100. The default of 100 needs the whole row on screen.
     */
    private var visiblePercent = 100f
    /**
     * The row last told onVisible. Keeping it means a row that stays visible across scrolls is not
     * told again.
     */
    private var visibleHolder: AutoPlayViewHolder? = null

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updatePlaying()
            }
        })
    }

    /**
     * The rows play their own video views, so the activity is not needed; kept for the callers
     * of the original library's API, as are the mp4 check and download options below, which do
     * not apply: every row plays the path it was given.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun set_act(activity: Activity) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setCheckForMp4(checkForMp4: Boolean) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setDownloadPath(downloadPath: String) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setDownloadVideos(downloadVideos: Boolean) {
    }

    fun setPlayOnlyFirstVideo(playOnlyFirstVideo: Boolean) {
        this.playOnlyFirstVideo = playOnlyFirstVideo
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
            // Example: a 400 px row with 300 px on screen gives 300 * 100 / 400 = 75. That passes
            // a threshold of 75 but not the default 100. A zero-height row never counts, which
            // also avoids dividing by zero, and getLocalVisibleRect returns false for a row fully
            // off screen.
            val shown = child.height > 0 && child.getLocalVisibleRect(rect) &&
                    rect.height() * 100f / child.height >= visiblePercent
            // found matters only with playOnlyFirstVideo: later qualifying rows, in child order,
            // are then hidden. Rows without auto play are hidden even when fully visible.
            if (shown && holder.isAutoPlay && !(playOnlyFirstVideo && found)) {
                found = true
                if (visibleHolder !== holder) {
                    visibleHolder = holder
                    holder.onVisible()
                }
            } else {
                // onHidden runs on every non-playing row on each scroll, not only when a row
                // changes state.
                if (visibleHolder === holder) visibleHolder = null
                holder.onHidden()
            }
        }
    }
}
