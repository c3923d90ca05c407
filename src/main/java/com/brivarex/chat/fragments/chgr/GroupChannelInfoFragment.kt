/*
 * Shows a group's or channel's info screen: its name, photo, a live member count and a tabbed
 * pager of detail pages. onCreate gets the view model and the thread id from the arguments.
 * onViewCreated then loads the conversation, starts the event subscription through bindViews, and
 * builds the pager and the edit button from the conversation's type and access level. The
 * subscription runs from onViewCreated until onDestroyView disposes it, so it stops before the
 * views it writes to are gone.
 */
package com.brivarex.chat.fragments.chgr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ThreadDetailPagerAdapter
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.customviews.PagerSlidingTabStrip
import com.brivarex.chat.helpers.display.CompactNumberFormatter
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.UnreadCountEvent
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import timber.log.Timber

class GroupChannelInfoFragment : BaseFragment() {


    /**
     * Assigned in bindViews and disposed in onDestroyView, so socket events no longer touch the
     * destroyed view's TextView.
     */
    private var threadDisposable: Disposable? = null

    private lateinit var viewModel: ConversationInfoViewModel

    /**
     * Thread id read from the required "thread" argument in onCreate; a missing value throws at
     * the !!.
     */
    lateinit var thread: String
    /**
     * Conversation type, assigned in onViewCreated; the edit button's click compares it with
     * "group" and "channel".
     */
    lateinit var targetType: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(
            this,
            AppViewModelFactory(context!!.applicationContext as App)
        ).get(ConversationInfoViewModel::class.java)

        arguments?.also { args ->
            thread = args.getString("thread")!!
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
            2131558534,
            container,
            false
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before bindViews, which reads viewModel.conversation for the name and photo.
        val conversation = viewModel.loadConversation(thread)

        bindViews(view)

        targetType = conversation.type

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter =
            ThreadDetailPagerAdapter(childFragmentManager, conversation.thread, conversation.type, context!!)
        // The limit equals the page count, so every tab page stays alive once created instead of
        // being rebuilt on swipe; with four pages the limit is four.
        val offscreenPageLimit =
            requireView().findViewById<ViewPager>(R.id.viewPager).adapter!!.count
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit =
            offscreenPageLimit
        requireView().findViewById<PagerSlidingTabStrip>(R.id.pagerStrip).setViewPager(
            requireView().findViewById<ViewPager>(R.id.viewPager))

        // Only the "creator" access level keeps the edit button visible; any other value hides it.
        if (viewModel.conversation.accessLevel != "creator") {
            requireView().findViewById<ImageView>(R.id.groupEditInfo).visibility =
                View.GONE
        }

        requireView().findViewById<ImageView>(R.id.groupEditInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Groups and channels open different editors; any other type makes the click do
                // nothing.
                if (targetType == "group") {
                    viewModel.startGroup(thread, targetType)
                }
                else if (targetType == "channel") {
                    viewModel.openEditChannelInfo(thread)
                }
            }
        })

    }


    private fun bindViews(view: View) {
        // Updates the member count from received events of this thread
        this.threadDisposable = viewModel.socketServiceEvents
                .filter(object : Predicate<ChatEvent> {
                    override fun test(t: ChatEvent): Boolean {
                        // Only received unread-count events for this thread pass, so the cast in
                        // the following map cannot fail.
                        return t is UnreadCountEvent && t.direction == MessageDirection.RECEIVED && t.thread == thread
                    }
                })
                .map { it as UnreadCountEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<UnreadCountEvent> {
                    override fun accept(it: UnreadCountEvent) {

                        // The event's count is widened to Long for CompactNumberFormatter, and the
                        // formatted text fills the members_count string.
                        view.findViewById<TextView>(R.id.gcMemberCount).setText(getString(R.string.members_count, CompactNumberFormatter().format(it.count.toLong())))
                    }
                }, Consumer { Timber.e(it) })
        // Asked once the answer is listened for, so a quick answer isn't missed.
        viewModel.emitThreadEvent(thread)

        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel.goBack()
            }
        })




        val conversation = viewModel.conversation
        view.findViewById<TextView>(R.id.groupName).text = conversation.targetName
        val groupImageView = view.findViewById<ImageView>(R.id.groupPhoto)
        groupImageView.loadAvatar(conversation.targetPhoto, conversation.targetName, conversation.thread)
    }


    override fun onDestroyView() {
        threadDisposable!!.dispose()
        super.onDestroyView()
    }

}
