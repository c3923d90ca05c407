/*
 * Shows the user's video stories in a three-column grid and loads another page whenever scrolling
 * reaches the end of the list. setupRecyclerView must run before loadStories, because the success
 * handler calls notifyDataSetChanged on the adapter it creates. The adapter is built on
 * viewModel.videoStories. The fragment never hands loaded data to the adapter itself; it only
 * advances the page number and refreshes the view. Page loads are collected in disposables and
 * cleared in onDestroyView.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.StoryVideoAdapter
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.hide
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.show
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_pager_media.*

class VideoFragment : BaseFragment() {

    // Zero-based page index for getMyVideoStories. It advances only after a successful load, so a
    // failed page is requested again on the next trigger.
    private var page = 0
    private lateinit var thread: String

    private lateinit var viewModel: ConversationInfoViewModel

    // Kept as a field so the scroll listener can read its child count, item count and first
    // visible position.
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var recyclerAdapter: StoryVideoAdapter

    private val disposables = CompositeDisposable()
    private val extraDisposables = CompositeDisposable()
    

    companion object VideoFragmentCompanion {
        fun newInstance(thread: String): VideoFragment {
            val fragment = VideoFragment()
            fragment.thread = thread
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(ConversationInfoViewModel::class.java)

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pager_media, container, false)
    }


    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        // Requests page 0; every later page comes from the scroll listener.
        loadStories()
    }

    
    private fun setupRecyclerView() {
        layoutManager = GridLayoutManager(context, 3)
        recyclerAdapter = StoryVideoAdapter(context!!, viewModel.videoStories)
        recyclerAdapter.getClickPublisher().subscribe {
            // Each click hands the emitted item to openVideoPlayer; a null emission throws here.
            viewModel.openVideoPlayer(it!!)
        }

        recyclerView.apply {
            // Qualified with this@VideoFragment because, inside apply, the bare name refers to the
            // RecyclerView's own layoutManager property.
            layoutManager = this@VideoFragment.layoutManager
            adapter = recyclerAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // set after a page load was triggered, so the next scroll event does not trigger another one
                private var loading = false
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val visibleItemCount = this@VideoFragment.layoutManager.childCount
                    val itemCount = this@VideoFragment.layoutManager.itemCount
                    // This fires when the first visible position plus the visible count reaches
                    // itemCount. For example, 12 items with 3 visible from position 9 gives 12,
                    // which fires; from position 8 it gives 11, which does not. The flag is
                    // cleared on the next event that does not fire, not when the load finishes.
                    loading = if (this@VideoFragment.layoutManager.findFirstVisibleItemPosition() + visibleItemCount >= itemCount && !loading) {
                        loadStories()
                        true
                    } else {
                        false
                    }

                }
            })
        }
    }


    private fun loadStories() {
        viewModel.getMyVideoStories(page).ioMainSingle()
                .subscribe({
                    // For example, after pages 0 and 1 succeed, page is 2, and that is the page
                    // the next scroll-triggered load requests.
                    page++

                    recyclerAdapter.notifyDataSetChanged()

                    // This is checked after every page, so the empty text shows only while the
                    // adapter still has no items at all.
                    if (recyclerAdapter.itemCount == 0) {
                        tvEmpty.show()
                        tvEmpty.text = getString(R.string.no_x, getString(R.string.story).toLowerCase())
                        recyclerView.hide()
                    } else {
                        recyclerView.show()
                        tvEmpty.hide()
                    }

                }, {
                    timber.log.Timber.d(it)
                    // Any failed page, not only the first, is logged and shows the ERROR2 toast.
                    Toaster.show(context!!, getString(R.string.ERROR2), 3)
                }).addTo(disposables)
    }


    override fun onStop() {
        extraDisposables.clear()
        super.onStop()
    }


    override fun onDestroyView() {
        // Clearing drops pending page loads, so a response that arrives later does not reach
        // tvEmpty or recyclerView after the view is gone.
        disposables.clear()
        super.onDestroyView()
    }

}
