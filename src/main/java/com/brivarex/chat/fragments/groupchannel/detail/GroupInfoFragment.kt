/*
 * Shows the member list of one group conversation. When the view is created it asks the view model
 * to load the conversation and fetch the members, and bindMembers then builds the adapter, hides
 * the progress bar and wires the adapter's click streams to ItemClickHandler and
 * ItemLongClickHandler. Those handlers reach back into this fragment's internal viewModel, thread,
 * menuSheet and disposables, so these are shared state. thread must be set, either by newInstance
 * or from the arguments in onCreate, before onViewCreated uses it.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.GroupMembersAdapter
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class GroupInfoFragment : BaseFragment() {

    internal lateinit var viewModel: ConversationInfoViewModel
    internal lateinit var thread: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After the system rebuilds the fragment, only the arguments survive, so thread is read
        // back from them here; with null arguments the value set by newInstance is kept.
        arguments?.let { thread = it.getString("thread")!! }
        val app = context!!.applicationContext as App
        // The view model is scoped to this fragment, so it outlives configuration changes for as
        // long as the fragment does.
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(ConversationInfoViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_group_info, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // bindMembers later reads viewModel.conversation.isEnabled, which this call is made to
        // fill.
        viewModel.loadConversation(thread)
        // Errors are only logged by MembersLoadErrorHandler, so on failure bindMembers never runs
        // and the progress bar stays visible.
        val membersDisposable = viewModel.getGroupMembers(thread)
                .ioMainSingle()
                .subscribe({ users -> bindMembers(users) }, MembersLoadErrorHandler)
        membersDisposable.addTo(disposables)
    }

    internal lateinit var menuSheet: MenuSheetView

    private fun bindMembers(groupMembers: GroupChannelMember) {
        val ctx = context!!
        // The adapter takes the conversation's enabled flag as its third argument.
        infoAdapter = GroupMembersAdapter(ctx, groupMembers, viewModel.conversation.isEnabled)

        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        // Tap positions go to ItemClickHandler; removePublisher positions open the member action
        // sheet through ItemLongClickHandler.
        val clickDisposable = infoAdapter.clickPublisher
                .ioMainFlowable()
                .subscribe(ItemClickHandler(infoAdapter, this))
        clickDisposable.addTo(disposables)
        val longClickDisposable = infoAdapter.removePublisher
                .ioMainFlowable()
                .subscribe(ItemLongClickHandler(infoAdapter, this))
        longClickDisposable.addTo(disposables)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(ctx)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = infoAdapter
    }

    internal lateinit var infoAdapter: GroupMembersAdapter
    /**
     * The handlers add their own subscriptions here, so every one of them ends together with the
     * view.
     */
    internal val disposables: CompositeDisposable = CompositeDisposable()

    override fun onDestroyView() {
        // clear() rather than dispose() keeps the composite usable, so a recreated view can add
        // new subscriptions to it.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * Assigns thread, and the arguments from which onCreate assigns it on a rebuilt fragment.
         */
        fun newInstance(thread: String): GroupInfoFragment {
            return GroupInfoFragment().also { it.thread = thread; it.arguments = Bundle().apply { putString("thread", thread) } }
        }
    }
}
