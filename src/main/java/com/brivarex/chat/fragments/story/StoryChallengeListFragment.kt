/*
 * Shows one hashtag challenge: a header with its cover, name, description, origin and video count,
 * a three-column grid of videos loaded page by page, and a preview overlay (group2) that plays the
 * challenge video in ExoPlayer. Each page comes from StoryViewModel into the list the adapter was
 * built with; a scroll listener fades the header and asks fetchVideos for the next page when the
 * grid's end is visible. The player is created lazily by playVideo and torn down by releasePlayer,
 * which saves its state for the next creation; which lifecycle callbacks do this depends on the
 * SDK level.
 */
package com.brivarex.chat.fragments.story

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.VideoAdapter
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.hide
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.show
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.StoryViewModel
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
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.fragment_story_challange_list.*

class StoryChallengeListFragment : BaseFragment(), View.OnClickListener {

    private lateinit var viewModel: StoryViewModel
    // Holds the page-load subscriptions; it is cleared in onDestroyView, so a page that arrives
    // after the view is gone runs no callback that touches it.
    private val destroyDisposables = CompositeDisposable()
    private val stopDisposables = CompositeDisposable()
    private var layoutManager: GridLayoutManager? = null
    private var adapter: VideoAdapter? = null
    // Index of the next page to request, starting at 0; it grows only on success, so a failed page
    // is asked for again on the next trigger.
    private var page = 0
    // True while a page is on its way, so a layout or scroll in that time asks for no page twice.
    private var loading = false
    private var player: SimpleExoPlayer? = null
    // These three are written by releasePlayer and read back only when playVideo builds a new
    // player.
    private var playbackPosition: Long = 0
    private var playWhenReady = true
    private var windowIndex = 0
    // Passed to the DefaultDataSourceFactory built in playVideo.
    private val bandwidthMeter = DefaultBandwidthMeter()
    private var dataSourceFactory: DataSource.Factory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(StoryViewModel::class.java)
        arguments?.let {
            // Arguments, when present, must carry "selected_video"; the !! throws if that key is
            // missing.
            val storyEntity = it.getParcelable<VideoStoryEntity>("selected_video")!!
            viewModel.storyVideo = storyEntity
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_story_challange_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHeader()
        setupChallengeInfo()
        setupRecyclerView()

        fetchVideos()

        tvRecord.setOnClickListener(this)
        tvSelect.setOnClickListener(this)
        tvClose.setOnClickListener(this)
        imgPlay.setOnClickListener(this)
    }

    private fun setupHeader() {
        tvTitle.text = "# ${viewModel.storyVideo.name}"

        backBtn.setOnClickListener {
            // Same rule as shouldHandleBack: an open preview is closed first, releasing the player
            // before hiding it so its position is saved.
            if (group2.visibility == View.VISIBLE) {
                releasePlayer()
                group2.hide()
            } else {
                viewModel.navigateBack(activity!!)
            }
        }

    }

    private fun setupChallengeInfo() {
        // A corner radius of 15 dp, converted to pixels for the rounded cover.
        val circular = dpToPx(15)
        GlideApp.with(context!!)
                .load(viewModel.storyVideo.origin.cover)
                .placeholder(R.drawable.rounded_input_edittext_search)
                .applyRoundedDrawable(circular)
                .into(imgChallengePic)

        tvChallengeName.text = "# ${viewModel.storyVideo.name}"
        tvTrackDesc.text = viewModel.storyVideo.desc
        tvOriginBy.text = getString(R.string.originBy, viewModel.storyVideo.origin.fullName)
        // videoByUser is turned into a string because the format resource takes it as text.
        tvVideoCount.text = getString(R.string.videos_count, viewModel.storyVideo.videoByUser.toString())

    }

    private fun setupRecyclerView() {
        layoutManager = GridLayoutManager(context, 3)
        // The adapter gets the view model's stories; fetchVideos passes it no new list and only
        // calls notifyDataSetChanged after each page.
        val videoAdapter = VideoAdapter(context!!, this.viewModel.stories)

        // A tap on any grid item starts the story through the view model.
        videoAdapter.getClickPublisher().subscribe {
            viewModel.startStory()
        }
        adapter = videoAdapter

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // Mutable float holder that the scroll listener writes the header's scroll fraction into,
        // starting at 0.
        val alpha = Ref.FloatRef()
        alpha.element = 0f
        recyclerView.addOnScrollListener(
                HeaderScrollListener(
                        recyclerView,
                        alpha,
                        this
                )
        )
    }

    private fun fetchVideos() {
        if (loading) return
        loading = true
        // loading is reset in doFinally on both success and error, so a failed request does not
        // block later pages.
        viewModel.loadVideosByHashTag(page, viewModel.storyVideo.name)
                .ioMainSingle()
                .doFinally { loading = false }
                .subscribe({
                    page++
                    adapter!!.notifyDataSetChanged()
                }, {
                    timber.log.Timber.d(it)
                    Toaster.show(context!!, getString(R.string.ERROR2), 3)
                }).addTo(destroyDisposables)
    }

    private class HeaderScrollListener(
        private val scrollView: RecyclerView,
        private val alpha: Ref.FloatRef,
        private val fragment: StoryChallengeListFragment
    ) : RecyclerView.OnScrollListener() {

        private var isLoading: Boolean = false

        /**
         * The header only moves while the scroll offset is below the grid's top padding; past it,
         * the last alpha and offset stay. With padding 200 and offset 50: fraction 0.25, header
         * alpha 0.75, shifted up 50 px. With padding 0 the test is never true, so nothing is
         * divided by zero.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val scrolled = recyclerView.computeVerticalScrollOffset()
            if (scrolled < scrollView.paddingTop) {
                alpha.element = scrolled.toFloat() / scrollView.paddingTop
                fragment.consHeader.alpha = 1f - alpha.element
                fragment.consHeader.translationY = -scrolled.toFloat()
            }

            val visibleItemCount = fragment.layoutManager!!.childCount
            val totalItemCount = fragment.layoutManager!!.itemCount
            // The sum reaches the total once the last item is visible: 12 children from position
            // 18 of 30 gives 30 >= 30, so a page is fetched. isLoading is true only for the call
            // that fetched and false on the next, so repeats are stopped by fetchVideos' own
            // loading flag.
            isLoading = if (visibleItemCount + fragment.layoutManager!!.findFirstVisibleItemPosition() >= totalItemCount && !isLoading) {
                fragment.fetchVideos()
                true
            } else {
                false
            }
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            tvRecord -> {
                // Unlike tvSelect, this starts trimming without releasing the preview player.
                viewModel.startCurrentStoryTrim()
            }
            tvSelect -> {
                releasePlayer()
                viewModel.startCurrentStoryTrim()
            }
            tvClose -> {
                releasePlayer()
                group2.hide()
            }
            imgPlay -> {
                group2.show()
                playVideo(viewModel.storyVideo.filePath)
            }
        }
    }

    private fun playVideo(videoUrl: String) {

        // A player is built only when none exists; later calls reuse it and only prepare a new
        // source.
        if (player == null) {
            playerView.requestFocus()
            val trackSelector = DefaultTrackSelector(AdaptiveTrackSelection.Factory())
            player = SimpleExoPlayer.Builder(requireContext()).setTrackSelector(trackSelector).build()
            playerView.player = player

            // Restores the play-when-ready flag and window/position saved by the last
            // releasePlayer.
            player!!.playWhenReady = playWhenReady
            player!!.seekTo(windowIndex, playbackPosition)

            dataSourceFactory = DefaultDataSourceFactory(
                    requireContext(), Util.getUserAgent(requireContext(), "stars"), bandwidthMeter
            )
        }
        val uri = Uri.parse(videoUrl)
        val mediaSource = buildMediaSource(uri)

        player!!.prepare(mediaSource, true, false)
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // A progressive source reads the media as a single file over HTTP.
        return ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory("stars")).createMediaSource(MediaItem.fromUri(uri))
    }

    private fun releasePlayer() {

        // The null check makes repeated calls harmless, which matters since back, close, select,
        // pause and stop all call this.
        if (player != null) {
            playbackPosition = player!!.currentPosition
            windowIndex = player!!.currentWindowIndex
            playWhenReady = player!!.playWhenReady

            player!!.release()
            // Clearing the field makes the next playVideo build a fresh player.
            player = null
        }
    }

    // Above API 23 the player lives from onStart to onStop, otherwise from onResume to onPause.
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            playVideo("")
        }
    }

    override fun onResume() {
        super.onResume()
        // On newer SDKs this runs only when onStart left no player in place.
        if (Util.SDK_INT <= 23 || player == null) {
            playVideo("")
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }


    override fun shouldHandleBack(): Boolean {
        // System back first closes an open preview, like the header button. Otherwise the activity
        // goes back; the header button's own back event also ends up here, so it is not consumed.
        if (group2.visibility == View.VISIBLE) {
            releasePlayer()
            group2.hide()
            return true
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the second disposable set once the fragment itself is destroyed.
        stopDisposables.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        destroyDisposables.clear()
    }

}
