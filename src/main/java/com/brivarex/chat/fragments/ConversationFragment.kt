/*
 * Shows the main chat screen: a tabbed pager whose first tab lists the user's conversations and
 * whose other tabs, depending on the build flavor, list celebrity channels and mini apps. The view
 * model holds the current conversation list, and this fragment keeps its own copy in
 * `conversations`, which it brings in line with the view model whenever `refreshRequests` emits,
 * so the adapter only ever reads the fragment's copy. Toolbar taps, row clicks and bottom-sheet
 * menu choices become NavigationRequest events on the view model's navEvents or calls into the
 * view model. The view model must be set in onCreateView before onViewCreated or the pager's
 * createAdapter callbacks use it. Several subscriptions go into `disposables`, which onDestroyView
 * clears together with the view model's own.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.hide
import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.show
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.App
import com.brivarex.chat.BuildConfig
import com.brivarex.chat.R
import com.brivarex.chat.adapters.AppListAdapter
import com.brivarex.chat.adapters.ChannelListAdapter
import com.brivarex.chat.adapters.ConversationAdapter2
import com.brivarex.chat.adapters.TabsPagerAdapter
import com.brivarex.chat.entities.Channel
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.customviews.PagerSlidingTabStrip
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.ConversationDiffCallback
import com.brivarex.chat.viewholders.ConversationViewHolder
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationViewModel
import com.crashlytics.android.Crashlytics
import com.google.android.material.navigation.NavigationView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Implements TabsPagerAdapter.AdapterFactory so the pager asks this fragment for each tab's
 * RecyclerView adapter, and View.OnClickListener so a single onClick serves all the toolbar
 * buttons and the floating action wrapper.
 */
@SuppressLint("CheckResult")
class ConversationFragment : BaseFragment(),
    View.OnClickListener,
    TabsPagerAdapter.AdapterFactory {

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ConversationViewModel
    /**
     * Built each time the pager asks for tab 0 and null until then, so the refresh handler uses
     * safe calls and skips notifications while the tab does not exist yet.
     */
    private var conversationsAdapter: ConversationAdapter2? = null
    /**
     * Set by createAdapter for the mini app tab; its list starts empty.
     */
    private var miniAppAdapter: AppListAdapter? = null
    /**
     * The list the conversation adapter draws from. It is only ever emptied and refilled in place,
     * never reassigned, because the adapter was given this same instance in createAdapter.
     */
    private var conversations: MutableList<ConversationMessageTarget> = mutableListOf()
    /**
     * clear() rather than dispose() is used in onDestroyView, so this container stays usable if
     * the view is created again.
     */
    private val disposables = CompositeDisposable()


    /**
     * ViewModelProviders.of(this, ...) returns the instance already stored for this fragment when
     * one exists, so the factory only builds a new view model the first time; the cast throws
     * ClassCastException if the application object is not an App.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val app = requireContext().applicationContext as App
        viewModel = ViewModelProviders.of(this,
            AppViewModelFactory(app)
        ).get(ConversationViewModel::class.java)
        return inflater.inflate(R.layout.fragment_conversation, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any keyboard left open by the previous screen is hidden when this view appears.
        val kh = KeyboardHelper()
        kh.hideKeyboard(requireActivity())

        // All registered views share onClick, which tells them apart by reference.
        requireView().findViewById<ImageView>(R.id.actionBar_nv).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.actionBar_search).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fabWrapper).setOnClickListener(this)

        // The "brivarex" flavor hides the story and friend finder buttons and never sets their click
        // listeners, so their branches in onClick only fire in other flavors.
        if (BuildConfig.FLAVOR == "brivarex") {
            (requireView().findViewById<ImageView>(R.id.actionBar_story)).hide()
            (requireView().findViewById<ImageView>(R.id.actionBar_friend_finder)).hide()
        } else {
            requireView().findViewById<ImageView>(R.id.actionBar_story).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.actionBar_friend_finder).setOnClickListener(this)

            (requireView().findViewById<ImageView>(R.id.actionBar_story)).show()
            (requireView().findViewById<ImageView>(R.id.actionBar_friend_finder)).show()
        }

        // One-time sync guarded by a flag kept in Hawk. The flag is written only when
        // syncConversations succeeds, so after a failure, which is logged to Crashlytics and
        // Timber, the sync runs again the next time the view is created.
        if (!com.orhanobut.hawk.Hawk.get("conversations_synced", false))
            viewModel.syncConversations()
                .subscribe({
                    com.orhanobut.hawk.Hawk.put("conversations_synced", true)
                },{
                    Crashlytics.logException(it)
                    timber.log.Timber.d(it)
                })


        // refreshRequests carries either a row index (0 or more), asking for that one row to be
        // redrawn, or a negative value, asking for the whole list to be reloaded from the view
        // model. publish splits the stream in two and debounces each half by 300 ms on its own, so
        // row updates cannot swallow a pending reload: -1 followed 100 ms later by 4 yields both
        // -1 and 4, where one shared debounce would yield only 4. Within each half only the last
        // value of a burst survives, and results are handled on the main thread.
        viewModel.refreshRequests
            .publish { s -> Flowable.merge(
                s.filter { it < 0 }.debounce(300, TimeUnit.MILLISECONDS),
                s.filter { it >= 0 }.debounce(300, TimeUnit.MILLISECONDS)) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pos: Int ->

                if (pos >= 0) conversationsAdapter?.notifyItemChanged(pos)
                else {

                    // First fill: the local copy is empty and the view model has rows, so there is
                    // nothing to diff against and the whole list is copied and redrawn.
                    if (conversations.isEmpty() && !viewModel.conversations.isEmpty()){
                        conversations.clear()
                        conversations.addAll(viewModel.conversations)
                        conversationsAdapter?.notifyDataSetChanged()
                    }
                    else{
                        // The diff is computed while `conversations` still holds the old rows,
                        // because the callback reads both lists; the list is then refilled and
                        // only afterwards dispatched, so the adapter sees the new contents when
                        // the move, insert and change notifications arrive.
                        val diff = DiffUtil.calculateDiff(
                            ConversationDiffCallback(
                                conversations,
                                viewModel.conversations
                            )
                        )
                        conversations.clear()
                        conversations.addAll(viewModel.conversations)
                        conversationsAdapter?.run { diff.dispatchUpdatesTo(this) }
                    }

                }

            }.addTo(disposables)

        // Loading starts only after the refresh subscription above is in place.
        viewModel.loadConversations()

        val pager = requireView().findViewById<ViewPager>(R.id.viewPager)
        // The pager adapter calls back into createAdapter for each tab position.
        pager.adapter = TabsPagerAdapter(requireContext(), this)
        requireView().findViewById<PagerSlidingTabStrip>(R.id.tabStrip).setViewPager(
            requireView().findViewById<ViewPager>(R.id.viewPager))

        // Only the "stars" flavor uses this: the celebrity helper overlay appears on tab 1 until
        // it is dismissed once, and is hidden on every other tab and in every other flavor.
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                when(BuildConfig.FLAVOR){
                    "stars" -> {
                        when(position) {
                            0 -> {
                                requireView().findViewById<ConstraintLayout>(R.id.consCelebHelper).visibility = View.GONE
                            }
                            1 -> {
                                // The Hawk flag is written when either the close icon or the
                                // overlay itself is tapped, so from then on the overlay stays
                                // hidden on tab 1. While the flag is unset, both listeners are set
                                // again on each visit, each replacing the previous one.
                                if (!com.orhanobut.hawk.Hawk.get("celebrities_message_is_show", false)) {
                                    requireView().findViewById<ConstraintLayout>(R.id.consCelebHelper).visibility = View.VISIBLE
                                    requireView().findViewById<ImageView>(R.id.imgExitCelebHelper).setOnClickListener(object :
                                        View.OnClickListener {
                                        override fun onClick(view : View) {
                                            requireView().findViewById<ConstraintLayout>(R.id.consCelebHelper).visibility = View.GONE
                                            com.orhanobut.hawk.Hawk.put("celebrities_message_is_show", true)
                                        }
                                    })

                                    requireView().findViewById<ConstraintLayout>(R.id.consCelebHelper).setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(view : View) {
                                            requireView().findViewById<ConstraintLayout>(R.id.consCelebHelper).visibility = View.GONE
                                            com.orhanobut.hawk.Hawk.put("celebrities_message_is_show", true)
                                        }
                                    })

                                } else
                                    requireView().findViewById<ConstraintLayout>(R.id.consCelebHelper).visibility = View.GONE
                            }
                            2 -> {
                                requireView().findViewById<ConstraintLayout>(R.id.consCelebHelper).visibility = View.GONE
                            }
                        }
                    }
                    else -> {
                        requireView().findViewById<ConstraintLayout>(R.id.consCelebHelper).visibility = View.GONE
                    }
                }
            }

            // Scroll callbacks are required by the interface and do nothing here.
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
    }

    /**
     * Each branch looks the view up again and compares by reference; a match pushes exactly one
     * NavigationRequest onto navEvents, and any other view does nothing.
     */
    override fun onClick(v: View) {


        if (v == requireView().findViewById<ImageView>(R.id.actionBar_nv)) {
            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_DRAWER))

        } else if (v == requireView().findViewById<ImageView>(R.id.actionBar_search)) {

            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_SEARCH_CONVERSATION))

        } else if (v == requireView().findViewById<FrameLayout>(R.id.fabWrapper)) {

            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_CHAT))

        } else if (v == requireView().findViewById<ImageView>(R.id.actionBar_friend_finder)){

            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_FIND_FRIEND))

        } else if (v == requireView().findViewById<ImageView>(R.id.actionBar_story)){

            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_STORY))
        }
    }

    /**
     * In the "stars" flavor the pager has three tabs (conversations, celebrity channels, mini
     * apps), in every other flavor two (conversations, mini apps); any other position throws. Each
     * call builds a fresh adapter, and tab 0 overwrites conversationsAdapter, which the refresh
     * handler then updates.
     */
    override fun createAdapter(position: Int): RecyclerView.Adapter<*> =

        when (BuildConfig.FLAVOR) {

            "stars" -> when (position) {
                0 -> {
                    // Handed the fragment's own `conversations` list, so changes made by the
                    // refresh handler show up here; user!! throws if the session holds no user.
                    conversationsAdapter = ConversationAdapter2(
                            requireContext(),
                        conversations,
                        viewModel.userSession.user!!.userId)

                    // clickPublisher emits (click type, row index) pairs; the index is read from
                    // the fragment's list, the same list the adapter draws.
                    conversationsAdapter!!.clickPublisher.subscribe { pair ->
                        when (pair.first) {

                            ConversationViewHolder.ClickType.LONG -> {
                                showConversationMenu(
                                    pair.second!!,
                                    conversations[pair.second!!].conversation)
                            }

                            ConversationViewHolder.ClickType.SHORT -> {
                                val conversation =
                                    conversations[pair.second!!].conversation
                                // For a "single" conversation the target user is looked up by
                                // targetIdOrDefault and set on the conversation object itself, the
                                // same instance held in the list, before it is passed on with the
                                // navigation request.
                                if (conversation.type == "single")
                                    conversation.target = viewModel.getUserById(conversation.targetIdOrDefault)

                                viewModel.navEvents.onNext(NavigationRequest(
                                        NavigationRequest.NavEvent.OPEN_CONVERSATION, conversation = conversation
                                    ))
                            }

                            else -> {

                            }
                        }
                    }.addTo(disposables)

                    conversationsAdapter!!
                }

                1 -> {
                    val channels = mutableListOf<Channel>()
                    // The channel list is shared between the adapter and the load callback below,
                    // so the tab shows nothing until loadCelebChannels delivers.
                    val celebAdapter = ChannelListAdapter(requireContext(), channels)

                    celebAdapter.clickPublisher.subscribe { pair ->
                        when (pair.first) {
                            ConversationViewHolder.ClickType.SHORT -> {

                                // A stored conversation with the channel's thread is reused when one
                                // exists. Otherwise a new one is built from the channel and the
                                // current user's id.
                                var conversation: Conversation? =
                                    viewModel.conversationDao.getConversationByThread(channels[pair.second].thread)

                                if (conversation == null)
                                    conversation = Conversation.fromChannel(
                                        channels[pair.second],
                                        viewModel.userSession.user!!.userId
                                    )

                                viewModel.navEvents.onNext(
                                    NavigationRequest(
                                        NavigationRequest.NavEvent.OPEN_CONVERSATION,
                                        conversation = conversation))
                            }

                            else -> {
                            }
                        }
                    }

                    // Channels are fetched each time this tab's adapter is created; on success the
                    // list is replaced and redrawn, with a null result treated as empty, and on
                    // failure the error is only logged.
                    viewModel.loadCelebChannels().ioMainSingle()
                        .subscribe({ list ->
                            channels.clear()
                            channels.addAll(list.orEmpty())
                            celebAdapter.notifyDataSetChanged()
                        },{
                            timber.log.Timber.d(it)
                        })

                    celebAdapter
                }

                2 -> {

                    // Starts with an empty list that nothing in this class fills.
                    miniAppAdapter = AppListAdapter(requireContext(), ArrayList())
                    // clicks on mini apps are not handled
                    miniAppAdapter!!.actionPublisher.subscribe {
                    }.addTo(disposables)

                    miniAppAdapter!!
                }

                else -> throw RuntimeException("Invalid Pager Position!")
            }

            else ->  when (position) {
                // Same conversation tab as in the "stars" flavor, with the same click handling.
                0 -> {
                    conversationsAdapter = ConversationAdapter2(
                            requireContext(),
                        conversations,
                        viewModel.userSession.user!!.userId)

                    conversationsAdapter!!.clickPublisher.subscribe { pair ->
                        when (pair.first) {

                            ConversationViewHolder.ClickType.LONG -> {
                                showConversationMenu(
                                    pair.second!!,
                                    conversations[pair.second!!].conversation)
                            }

                            ConversationViewHolder.ClickType.SHORT -> {
                                val conversation =
                                    conversations[pair.second!!].conversation
                                if (conversation.type == "single")
                                    conversation.target = viewModel.getUserById(conversation.targetIdOrDefault)

                                viewModel.navEvents.onNext(NavigationRequest(
                                        NavigationRequest.NavEvent.OPEN_CONVERSATION, conversation = conversation
                                    ))
                            }

                            else -> {
                            }
                        }
                    }.addTo(disposables)

                    conversationsAdapter!!
                }

                1 -> {

                    // The mini app tab sits at position 1 when there is no celebrity tab.
                    miniAppAdapter = AppListAdapter(requireContext(), ArrayList())
                    // clicks on mini apps are not handled
                    miniAppAdapter!!.actionPublisher.subscribe {
                    }.addTo(disposables)

                    miniAppAdapter!!
                }

                else -> throw RuntimeException("Invalid Pager Position!")
            }
        }

    /**
     * `position` is the row index in the fragment's list. The menu resource is chosen by
     * conversation.type, and a type other than "channel", "group" or "single" inflates no menu.
     */
    private fun showConversationMenu(position: Int, conversation: Conversation) {
        val sheet = requireView().findViewById<BottomSheetLayout>(R.id.bottomSheet)

        val menuView = NavigationView(requireContext())
        when(conversation.type) {
            "channel" -> menuView.inflateMenu(R.menu.menu_conversation_channel)
            "group" -> menuView.inflateMenu(R.menu.menu_conversation_group)
            "single" -> menuView.inflateMenu(R.menu.menu_conversation_single)
        }

        // Pin and mute labels are set to match the conversation before the sheet is shown.
        updateMenuIcons(menuView.getMenu(), conversation)

        menuView?.setNavigationItemSelectedListener {
            // The view model's list may have been re-sorted since this row was drawn (the drawn
            // list follows it 300 ms later), so the view model is given its own index of the row.
            val held = synchronized(viewModel.conversations) {
                viewModel.conversations.indexOfFirst { c -> c.conversation.thread == conversation.thread }
            }
            // indexOfFirst gives -1 when no row in the view model's list has this thread.
            when (it.itemId) {
                R.id.menuDeleteConversation -> {
                    // While leaving is in progress the FAB shows a progress spinner and cannot be
                    // tapped; doFinally restores it on success, error or disposal, and a failure
                    // also shows a toast.
                    viewModel.leaveConversation(held).ioMainCompletable()
                        .doOnSubscribe({

                            requireView().findViewById<ImageView>(R.id.fabIcon).visibility = View.GONE
                            requireView().findViewById<ProgressBar>(R.id.fabProgress).visibility = View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.fabWrapper).isClickable = false

                        }).doFinally({

                            requireView().findViewById<ImageView>(R.id.fabIcon).visibility = View.VISIBLE
                            requireView().findViewById<ProgressBar>(R.id.fabProgress).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.fabWrapper).isClickable = true

                        }).subscribe({}, {
                            Toaster.show(menuView.getContext(),
                                getString(R.string.failed_removing_conversation),
                                3)
                            timber.log.Timber.d(it, "failed removing conversation")
                        }).addTo(disposables)
                }

                R.id.menuPinConversation -> {

                    // at most three conversations can be pinned
                    val pinnedList = ArrayList<ConversationMessageTarget>()
                    for (item in conversations) {if (item.conversation.isFavorite) pinnedList.add(item)}
                    // Favorites are counted in the fragment's list. With three pinned, pinning an
                    // unpinned conversation shows a toast instead, while unpinning an already
                    // pinned one still toggles; for example 3 pinned and the target pinned gives 3
                    // → 2.
                    if (pinnedList.size >= 3 && !conversations[position].conversation.isFavorite)
                        Toaster.show(menuView.getContext()!!,
                            menuView.getContext().getString(R.string.max_pin_number),
                            2)
                    else
                        viewModel.togglePinned(held)

                }

                R.id.menuMarkRead -> {

                    // On success the row at `position` is pushed to refreshRequests, so it is
                    // redrawn after the 300 ms debounce; on failure a toast is shown and the error
                    // logged.
                    viewModel.sendMessage(held).subscribe({
                        viewModel.refreshRequests.onNext(position)
                    }, {
                        Toaster.show(menuView.getContext(),
                            getString(R.string.ERROR),
                            3)

                        timber.log.Timber.e(it)
                    })
                }

                R.id.menuMuteConversation -> {
                    // Mute settings are changed for the view model's index of the row.
                    viewModel.updateConversationSettings(held)
                }
            }

            // Whichever item was chosen, the sheet is dismissed and true marks the selection as
            // handled.
            requireView().findViewById<BottomSheetLayout>(R.id.bottomSheet)
                .dismissSheet()
            true
        }

        sheet.showSheet(menuView)
    }

    /**
     * The menu starts with the icons and titles from its resource, and only a set flag swaps them:
     * a true isEnabled gives the unmute title, a true isFavorite the unpin title, so a false flag
     * leaves the default labels.
     */
    private fun updateMenuIcons(menu: Menu, conversation: Conversation) {
        // update mute item (icon/title) if this conversation has been muted
        menu.findItem(R.id.menuMuteConversation).apply {
            if (conversation.isEnabled) {
                setIcon(R.drawable.ic_listitem_status_anchornc)
                    .setTitle(R.string.unmute)
            }
        }
        // update pin item (icon/title) if this conversation has been pinned
        menu.findItem(R.id.menuPinConversation).apply {
            if (conversation.isFavorite) {
                setIcon(R.drawable.ic_listitem_anchor)
                    .setTitle(R.string.unpinToTop)
            }
        }
    }

    /**
     * The fragment's subscriptions are cleared and the view model is told to clear its own before
     * the view goes away, so no callback touches requireView() on a destroyed view.
     */
    override fun onDestroyView() {
        disposables.clear()
        viewModel.clearDisposables()
        super.onDestroyView()
    }
}
