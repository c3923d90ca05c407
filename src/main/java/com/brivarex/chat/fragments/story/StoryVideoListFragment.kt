/*
 * Builds a vertical list over the view model's stories and loads pages through loadStoryVideoList:
 * page 0 when the view is created, and the next page whenever a scroll brings the last row into
 * view. Row clicks arrive on the adapter's click publisher and go to a view model method chosen by
 * click type. Every subscription goes into one CompositeDisposable, which is cleared when the view
 * is destroyed. The view model, page and loading belong to the fragment, so they outlive a
 * recreated view.
 */
package com.brivarex.chat.fragments.story

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.StoryVideoListAdapter
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewholders.ChallengeViewHolder.ChallengeClickType
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.StoryViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The challenges (video tracks), paged from the server; opened from a story with that story as its
 * selected video. A challenge opens its page, record opens the recorder with its audio.
 */
class StoryVideoListFragment : BaseFragment() {

    private lateinit var viewModel: StoryViewModel
    private val disposables = CompositeDisposable()
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: StoryVideoListAdapter? = null
    /**
     * The next page to ask for. It rises only when a page arrives, so a page that failed is asked
     * for again on the next try.
     */
    private var page = 0
    // True while a page is on its way, so a layout or scroll in that time asks for no page twice.
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model and its stories outlast a recreated view.
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(context!!.applicationContext as App))
            .get(StoryViewModel::class.java)
        // Without arguments, storyVideo keeps whatever value the view model already held.
        arguments?.let {
            viewModel.storyVideo = StoryVideoListFragmentArgs.fromBundle(it).selectedVideo
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_story_video_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.title_challenges)
        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener { viewModel.navigateBack(activity!!) }

        layoutManager = LinearLayoutManager(context)
        // No rows are handed to the adapter here. It is built on viewModel.stories and is only
        // told to redraw after each page.
        val videoListAdapter = StoryVideoListAdapter(context!!, viewModel.stories)
        videoListAdapter.getClickPublisher().subscribe {
            // NO_POSITION means the clicked holder is no longer bound to a row, so there is no
            // story to act on.
            if (it.second == RecyclerView.NO_POSITION) return@subscribe
            when (it.first) {
                ChallengeClickType.RECORD -> viewModel.startStoryTrim(it.second)
                ChallengeClickType.ORIGIN_BY -> viewModel.openProfile(it.second)
                else -> viewModel.openStoryChallengeList(it.second)
            }
        }.addTo(disposables)
        adapter = videoListAdapter
        view.findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = layoutManager
            it.adapter = videoListAdapter
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // The listener's own flag skips the scroll event that follows a request. The
                // fragment's loading flag blocks further requests until the page has arrived or
                // failed.
                private var isLoading = false

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // the next page once the end of the list shows
                    isLoading = if (!isLoading && layoutManager!!.findLastVisibleItemPosition() + 1 >= layoutManager!!.itemCount) {
                        loadNextPage()
                        true
                    } else {
                        false
                    }
                }
            })
        }
        // The first request for this view. On a recreated view it asks for whatever page the field
        // now holds.
        loadNextPage()
    }

    private fun loadNextPage() {
        if (loading) return
        loading = true
        // doFinally runs after success, after error and after disposal, so clearing the
        // disposables when the view goes away also resets loading.
        viewModel.loadStoryVideoList(page).ioMainSingle().doFinally { loading = false }.subscribe({
            page++
            adapter?.notifyDataSetChanged()
        }, {
            timber.log.Timber.d(it)
            Toaster.show(context!!, getString(R.string.ERROR2), Toaster.ERROR)
        }).addTo(disposables)
    }

    override fun onDestroyView() {
        // clear rather than dispose, because a disposed CompositeDisposable would at once dispose
        // anything added later, and a recreated view subscribes into this same composite again.
        disposables.clear()
        super.onDestroyView()
    }
}
