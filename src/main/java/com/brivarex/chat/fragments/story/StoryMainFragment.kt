/*
 * Shows a vertically paged, auto-playing list of video stories: either the single story passed in
 * the fragment arguments or pages of users' stories loaded through StoryViewModel. onCreate gets
 * the view model and seeds it with the selected story. onViewCreated attaches the layout manager
 * and asks for storage permission, and the grant either loads the first page or builds the list at
 * once. Adapter clicks pass through doubleClickPublisher and a delay, then either toggle the story
 * menu or like the story. Page loads, like requests and the click stream are kept in
 * videoDisposables, which onDestroyView clears.
 */
package com.brivarex.chat.fragments.story

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.adapters.StoryUsersVideoAdapter
import com.brivarex.chat.autoPlayVideo.AAH_CustomRecyclerView
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.MediaType2
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.PermissionCallback
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.mediaDirectory
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewholders.VideoCardHolder.VideoAction
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.StoryViewModel
import com.google.gson.JsonObject
import timber.log.Timber
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import java.util.concurrent.TimeUnit

class StoryMainFragment :BaseFragment(),View.OnClickListener{

    /**
     * Milliseconds; two clicks closer together than this count as a double click.
     */
    private val doubleClickInterval = 500

    /**
     * Carries (isDoubleClick, position) pairs from the adapter click handler to the subscriber
     * built in setupVideoList.
     */
    val doubleClickPublisher: PublishProcessor<Pair<Boolean, Int>> = PublishProcessor.create()

    private lateinit  var viewModel: StoryViewModel

    /**
     * Next page index passed to loadUserStories; it is incremented only on success, so a failed
     * load retries the same page.
     */
    private var page=0
    private var layoutManager: LinearLayoutManager?=null
    private var adapter:StoryUsersVideoAdapter?=null
    private var hasSelectedVideo=false
    /**
     * True while a page request is in flight; the scroll listener checks it so that scrolling
     * cannot start overlapping loads.
     */
    private var pageLoading=false

    override fun onDestroyView() {
        // Disposing here stops pending loads, likes and click events from touching the destroyed
        // view; with adapter set to null, the next successful load rebuilds the list through
        // setupVideoList.
        videoDisposables.clear()
        pageLoading=false
        adapter=null
        super.onDestroyView()
    }


    override fun onPause() {
        super.onPause()
        requireView().findViewById<AAH_CustomRecyclerView>(R.id.recyclerView).stopVideos()
    }


    override fun onResume() {
        super.onResume()
        // Saves the list position into the view model, which outlives the view; onStart, which
        // runs before onResume, restores it when the fragment comes back.
        viewModel.savedState=layoutManager?.onSaveInstanceState()
    }

    override fun onStart() {
        super.onStart()
        viewModel.savedState?.also {
            requireView().findViewById<AAH_CustomRecyclerView>(R.id.recyclerView).layoutManager?.onRestoreInstanceState(viewModel.savedState)
        }
    }

    override fun onStop() {
        likeDisposables.clear()
        super.onStop()
    }

    /**
     * A denied request does nothing, so the list is never built; the rationale dialog's confirm
     * action simply asks again.
     */
    private fun requestStoragePermission() {
        (activity as MainActivity).requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            object : PermissionCallback {
                override fun onGranted(permissions: Array<String>) {
                    if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // With no selected video the feed starts by loading page 0; otherwise the
                        // seeded story is shown straight away.
                        if(!hasSelectedVideo){
                            loadUsersVideos()
                        }
                        else{
                            setupVideoList()
                        }

                    }

                }

                override fun onRationale(permissions: Array<String>) {
                    if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ConfirmDialog(context!!,getString(R.string.permission_request),getString(R.string.write_storage_permission_rationale),
                            {
                                requestStoragePermission()
                            }).show()
                    }
                }

                override fun onDenied(permissions: Array<String>) {

                }
            }
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Kept in a field because the scroll listener and onResume read it.
        layoutManager= LinearLayoutManager(context!!)
        val recyclerView=requireView().findViewById<AAH_CustomRecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager=layoutManager

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener(this)

        requestStoragePermission()


    }

    @SuppressLint("MissingPermission", "CheckResult")
    private fun setupVideoList() {



        // The adapter reads viewModel.stories, so refresh() after a page load shows whatever that
        // list now holds.
        val adapter=StoryUsersVideoAdapter(context!!,viewModel.stories)

        adapter.clickPublisher.subscribe(object :Consumer<Pair<VideoAction, Int>>{
            override fun accept(event: Pair<VideoAction, Int>) {
                when(event.first){
                    VideoAction.CLICK_VIDEO->{
                        // A second click within doubleClickInterval counts as a double click
                        val currentClickTime: Long = java.lang.System.currentTimeMillis()
                        // lastClickTime starts at 0, so the first click is always single; clicks
                        // at 1000 ms and 1300 ms give 300 < 500, which is a double.
                        val elapsedTime: Long = currentClickTime - lastClickTime
                        lastClickTime = currentClickTime

                        val doubleClick= elapsedTime < doubleClickInterval
                        // A double click emits two events: the first as a single click and the
                        // second as a double click.
                        doubleClickPublisher.onNext(Pair(doubleClick,event.second))
                    }
                    VideoAction.CLICK_CREATOR_USER->{
                        viewModel.openProfile(event.second)
                    }

                    VideoAction.SELECT_VIDEO->{
                        viewModel.openStoryList(event.second)

                    }
                    VideoAction.CLICK_LIKE->{
                        changeStoryLike(event.second)
                    }

                    VideoAction.CLICK_SHARE->{
                        val sendIntent: Intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_SUBJECT,getString(R.string.cricket_world_cup2023))
                            // The link of the story at the clicked position is shared as plain
                            // text through the system chooser.
                            putExtra(Intent.EXTRA_TEXT, viewModel.stories[event.second].link)
                            type = "text/plain"
                        }

                        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.SHARE))
                        startActivity(shareIntent)
                    }

                    else->{
                    }
                }
            }

        })

        this.adapter=adapter


        // Each click is delivered 500 ms late; the buffer holds events instead of failing when the
        // subscriber falls behind.
        val videoObservable=doubleClickPublisher.onBackpressureBuffer().delay(500,TimeUnit.MILLISECONDS)

        // Single click toggles the menu, double click likes the story
        val videoSubscriber=videoObservable.ioMainFlowable().subscribe(object :Consumer<Pair<Boolean, Int>>{
            override fun accept(event: Pair<Boolean, Int>) {
                // A single click flips the story's menu flag, then asks the adapter to redraw that
                // item.
                if(!event.first) {
                    (viewModel.stories[event.second]).isShowMenu =
                        !viewModel.stories[event.second].isShowMenu
                    this@StoryMainFragment.adapter!!.performAction(event.second, VideoAction.CLICK_VIDEO)
                }
                else{
                    changeStoryLike(event.second)
                }
            }
        })

        videoDisposables.add(videoSubscriber)



        val recyclerView=requireView().findViewById<AAH_CustomRecyclerView>(R.id.recyclerView)

        recyclerView.set_act(activity!!)

        recyclerView.setPlayOnlyFirstVideo(true)
        recyclerView.setCheckForMp4(false)
        val videoPath=mediaDirectory(MediaType2.VIDEO).absolutePath
        recyclerView.setDownloadPath(videoPath)
        recyclerView.setDownloadVideos(false)
        recyclerView.setVisiblePercent(5f)

        recyclerView.
        adapter=adapter

        // Only the paginated feed loads more on scroll; a selected-video view shows just the
        // seeded story.
        if(!hasSelectedVideo) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                private var isLoadingMore = false

                override fun onScrolled(
                    recyclerView: RecyclerView,
                    dx: Int,
                    dy: Int
                ) {
                    val visibleItemCount = layoutManager!!.childCount
                    val totalItemCount = layoutManager!!.itemCount
                    val firstVisibleItemPosition = layoutManager!!.findFirstVisibleItemPosition()
                    // Example: 2 visible items, first visible at 8 and 10 in total gives 8 + 2 >=
                    // 10, so the end is reached.
                    val endHasReached =
                        visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    // isLoadingMore is reset by any scroll that is not at the end; pageLoading is
                    // what blocks a second request until the first completes.
                    if (endHasReached && !isLoadingMore && !pageLoading) {
                        isLoadingMore = true

                        loadUsersVideos()

                    }
                    else {
                        isLoadingMore = false
                    }

                }
            })
        }

        // Scrolling one pixel down and back runs the scroll callbacks once without moving the
        // list, so the end check runs for the first items.
        recyclerView.scrollBy(0,1)
        recyclerView.scrollBy(0,-1)

        // Snaps scrolling to one story per screen.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)

    }

    /**
     * Toggles the like through the view model. On success the adapter updates that item's like
     * display; on error the failure is logged and a toast is shown.
     */
    private fun changeStoryLike(position:Int){
        val postChangeLikeSingle=viewModel.toggleStoryLike(position)



        val postChangeLikeDisposable = postChangeLikeSingle.ioMainSingle().subscribe(object :Consumer<JsonObject?>{
            override fun accept(t: JsonObject?) {
                adapter!!.performAction(position,VideoAction.CLICK_LIKE)
            }

        },object :Consumer<Throwable>{
            override fun accept(t: Throwable) {
                Timber.d(t)
                Toaster.show(context!!,getString(R.string.ERROR2),3)
            }

        })

        // Kept with the other video subscriptions, so a request that has not finished is disposed
        // with the view.
        videoDisposables.add(postChangeLikeDisposable)
    }

    override fun onClick(v: View) {
        // The back button sends OPEN_MAIN through the view model's navigation events.
        if(v== requireView().findViewById<ImageView>(R.id.backBtn)){
            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_MAIN))
        }
    }

    /**
     * Shared by all positions, so clicks on two different stories within the interval also count
     * as a double click.
     */
    var lastClickTime: Long = 0

    private val videoDisposables=CompositeDisposable()

    private val likeDisposables=CompositeDisposable()

    /**
     * Sets pageLoading before the request; success advances page and either refreshes the existing
     * adapter or builds the list the first time.
     */
    private fun loadUsersVideos(){
       pageLoading=true
       val usersVideoSingle= viewModel.loadUserStories(page)

        val disposable=usersVideoSingle.ioMainSingle().subscribe(object :Consumer<List<VideoStoryEntity>?>{
            override fun accept(t: List<VideoStoryEntity>?) {
                page++
                pageLoading=false

                if(adapter!=null){
                    adapter!!.refresh()
                }
                else{
                    setupVideoList()
                }

            }

        },object  : Consumer<Throwable>{
            override fun accept(e: Throwable) {
                pageLoading=false
                Timber.d(e)
                // pageLoading is reset before the toast, so a later scroll can retry the same
                // page.
                Toaster.show(context!!,getString(R.string.ERROR2),3)


            }

        })

        videoDisposables.add(disposable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val app = context!!.applicationContext as App
        val factory = AppViewModelFactory(app)
        viewModel = ViewModelProviders.of(this, factory).get(StoryViewModel::class.java)
        hasSelectedVideo=false
        // Any arguments bundle marks the fragment as showing a selected video. The story is added
        // only when the list is empty, so a view model that survives recreation does not get a
        // duplicate. A missing "selected_video" entry throws because of the non-null assertion.
        arguments?.also {
            if(viewModel.stories.isEmpty())
                viewModel.stories.add(it.getParcelable<VideoStoryEntity>("selected_video")!!)
            hasSelectedVideo=true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain the recyclerView and backBtn ids that the other methods look up.
        return inflater.inflate(R.layout.fragment_story_main,container,false)
    }

}
