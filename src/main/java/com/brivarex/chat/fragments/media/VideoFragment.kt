/*
 * Plays a video message's local file with ExoPlayer. onCreate reads the Message and builds the
 * bandwidth meter and data source factory once. onResume builds a fresh player through initPlayer,
 * and onPause releases it again. The prepared flag records whether a live player exists, and
 * playWhenReady carries the play or pause state across each release. setUserVisibleHint pauses a
 * live player when its page is hidden.
 */
package com.brivarex.chat.fragments.media

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.VideoMeta
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import kotlinx.android.synthetic.main.cui_fragment_video.*
import java.io.File

private const val ARG_PARAM1 = "param1"

class VideoFragment : Fragment() {

    /**
     * Assigned only in initPlayer, so it must not be read before the first onResume; the prepared
     * flag guards later reads.
     */
    private lateinit var player: SimpleExoPlayer

    private var extractorsFactory: DefaultExtractorsFactory? = null
    private var dataSourceFactory: DataSource.Factory? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Starts as autoPlay; releasePlayer saves the player's current value here so the next
     * initPlayer resumes paused or playing as before.
     */
    private var playWhenReady: Boolean = false
    private var bandwidthMeter: BandwidthMeter? = null
    private var message: Message? = null
    /**
     * Set to true by initPlayer even when no media was prepared, and back to false by
     * releasePlayer.
     */
    private var prepared = false
    /**
     * Written by newInstance before onCreate runs, and read only once, in onCreate.
     */
    private var autoPlay = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            message = it.getParcelable(ARG_PARAM1)
        }

        playWhenReady = autoPlay

        bandwidthMeter = DefaultBandwidthMeter()
        val userAgent = Util.getUserAgent(context!!, "brivarex")
        // The same meter goes to both the data source factory and the player, so download speed
        // measured by one feeds track selection in the other.
        dataSourceFactory = DefaultDataSourceFactory(context!!, userAgent, bandwidthMeter as DefaultBandwidthMeter)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.cui_fragment_video, container, false)

        return view
    }

    private fun initPlayer() {
        // playerView comes from the synthetic layout import and exists only after onCreateView,
        // which is why initPlayer runs from onResume.
        playerView!!.requestFocus()

        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        // A new selector is built on each call because releasePlayer sets it to null.
        trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        player = SimpleExoPlayer.Builder(requireContext())
                .setTrackSelector(trackSelector!!)
                .setBandwidthMeter(bandwidthMeter!!)
                .build()

        playerView!!.setPlayer(player)
        player.playWhenReady = playWhenReady

        extractorsFactory = DefaultExtractorsFactory()

        val videoMeta = message!!.meta as VideoMeta

        // Only a local file is played; if the path is empty or the file is missing, the player is
        // built but gets no media.
        if (videoMeta.localPath.isNotEmpty() && File(videoMeta.localPath).exists()) {
            val mediaSource = ProgressiveMediaSource
                    .Factory(dataSourceFactory!!, extractorsFactory!!)
                    .createMediaSource(MediaItem.fromUri(Uri.fromFile(File(videoMeta!!.localPath))))
            player.prepare(mediaSource)
        }
        prepared = true

    }

    private fun releasePlayer() {
        // Read before release so the play state survives into the next player.
        playWhenReady = player.playWhenReady
        player.release()
        trackSelector = null
        prepared = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Pause playback when the page is no longer visible
        if (!isVisibleToUser) {
            // The player may not exist yet or may already be released, so it is touched only while
            // prepared is true.
            if (prepared == true)
                if (player.playWhenReady == true)
                    player.playWhenReady = false
        }
    }

    override fun onResume() {
        super.onResume()

        // After a pause released the player, this rebuilds it from scratch.
        if (!prepared)
            initPlayer()
    }

    override fun onPause() {
        super.onPause()
        if (prepared)
            releasePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * autoPlay is stored in a field rather than in the arguments bundle; onCreate copies it
         * into playWhenReady.
         */
        fun newInstance(message: Message, autoPlay: Boolean): VideoFragment {
            val fragment = VideoFragment()
            fragment.autoPlay = autoPlay

            val args = Bundle().apply {
                putParcelable(ARG_PARAM1, message)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
