/*
 * Hosts the friend-finder pager under a header with a back button and a shared progress indicator.
 * Child pages receive actionsPublisher through FriendFinderPagerAdapter and can push SHOW_LOADING
 * or HIDE_LOADING pairs, which this fragment turns into progress visibility changes. The back
 * button sends a GO_BACK request on navEvents. Subscriptions tied to the view go into
 * viewDisposables, cleared in onDestroyView, while destroyDisposables lasts until onDestroy.
 */
package com.brivarex.chat.fragments.friendfinder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.FriendFinderPagerAdapter
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.NavigationRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_main_friend_finder.*
import kotlinx.android.synthetic.main.fragment_main_friend_finder.view.*

class MainFriendFinderFragment:BaseFragment() {

    enum class LoadingState{
        SHOW_LOADING,
        HIDE_LOADING
    }
    lateinit var navEvents : PublishProcessor<NavigationRequest>
    private val viewDisposables = CompositeDisposable()
    private val destroyDisposables = CompositeDisposable()
    // Only the first element of each pair is read here; the second is carried along unused.
    private val actionsPublisher = PublishProcessor.create<Pair<LoadingState,Any?>>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app     = context!!.applicationContext as App
        app.diComponent.inject(this)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_friend_finder,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHeader(view)
        setupPager(view)


        // observeOn delivers events on the main thread, so progress can be changed whatever thread
        // the emitter used.
        actionsPublisher.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { when(it.first){
            LoadingState.SHOW_LOADING -> progress.visibility = View.VISIBLE
            LoadingState.HIDE_LOADING -> progress.visibility = View.GONE
            else -> return@Consumer
        }
        }).addTo(viewDisposables)
    }
    private fun setupPager(view:View){

        view.viewPager.adapter = FriendFinderPagerAdapter(context!!,childFragmentManager,actionsPublisher)
        // Keeps two pages on each side of the current one alive, so nearby swipes do not recreate
        // their views.
        view.viewPager.offscreenPageLimit = 2
        view.pagerStrip.setViewPager(view.viewPager)
    }
    private fun setupHeader(view:View){

        view.backBtn.setOnClickListener {
            // navEvents is lateinit; a tap before it is assigned throws
            // UninitializedPropertyAccessException.
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        view.tvTitle.text = context!!.getString(R.string.find_friends)
    }

    override fun onDestroy() {
        // Disposal is final, and anything added to this composite afterwards would be disposed at
        // once.
        destroyDisposables.dispose()
        super.onDestroy()
    }
    override fun onDestroyView() {
        // clear rather than dispose keeps the composite usable, so the subscription added by the
        // next onViewCreated is not disposed immediately.
        viewDisposables.clear()
        super.onDestroyView()
    }
}
