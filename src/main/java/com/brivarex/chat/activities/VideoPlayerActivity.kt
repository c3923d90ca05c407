/*
 * Plays one video, given as "video_url" in the intent, in an ExoPlayer view under a toolbar with a
 * back button. The player lives only while the activity is on screen. From API 24 it is built in
 * onStart and released in onStop; on older versions this happens in onResume and onPause, because
 * from 24 an activity can stay visible while paused in multi-window. releasePlayer saves the
 * position, window and play state into fields, and initializePlayer restores them, so playback
 * picks up where it stopped.
 */
package com.brivarex.chat.activities

import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.view.View
import com.brivarex.chat.R
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayerActivity : BaseActivity() {

    // Null whenever the player is released; initializePlayer builds a new one then.
    private var player:SimpleExoPlayer? = null
    // Saved by releasePlayer and fed back into seekTo: leaving at 12 s stores 12000, and the next
    // start seeks there.
    private var playbackPosition = 0L
    private var currentWindow = 0
    private var playWhenReady = true

    private var dataSourceFactory:DataSource.Factory? = null
    private val bandwidthMeter = DefaultBandwidthMeter()

    private var videoUrl:String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_video_player
    }

    override fun readExtras() {
        hideSystemUi()
        if (intent.hasExtra("video_url")){
            videoUrl = intent.getStringExtra("video_url")!!
        }
    }

    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 23) {
            val decorView = window.decorView
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
    }

    override fun setupViews() {

        setupToolbar()

        val list = intent.getParcelableArrayListExtra<Parcelable>("message_list")
        val currentItem = intent.getIntExtra("current_item", 0)
    }

    private fun setupToolbar(){
        tvTitle.text = getString(R.string.player)
        backBtn.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initializePlayer(){

        // The player is built only once per release, but the source below is prepared on every
        // call.
        if(player == null){
            playerView.requestFocus()
            val videoTrackFactory = AdaptiveTrackSelection.Factory()
            val trackSelector = DefaultTrackSelector(videoTrackFactory)
            player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
            playerView.setPlayer(player)
            player!!.playWhenReady = playWhenReady
            player!!.seekTo(currentWindow, playbackPosition)
            dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "stars"), bandwidthMeter)
        }

        val uri = Uri.parse(videoUrl)
        val source = buildMediaSource(uri)
        // Both false flags keep the position and state set by seekTo instead of resetting to the
        // start.
        player!!.prepare(source, false, false)
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        return ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory("stars")).createMediaSource(MediaItem.fromUri(uri))
    }


    private fun releasePlayer(){
        // The null check makes repeated calls do nothing once the player is gone.
        if (player != null){
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            playWhenReady = player!!.playWhenReady
            player!!.release()
            player = null
        }

    }

    override fun onStart() {
        super.onStart()
        if(Util.SDK_INT > 23){
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // On API 24 and later, onStart has normally built the player already; the null check
        // rebuilds it only if none exists.
        if(Util.SDK_INT <= 23 || player == null){
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if(Util.SDK_INT <= 23){
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if(Util.SDK_INT > 23){
            releasePlayer()
        }
    }
}
