/*
 * Shows the user's conversations as a five-column grid inside the share sheet and lets them be
 * toggled as share targets. The ForwardViewModel is created in onCreate. onViewCreated then builds
 * the adapter over the fragment's own conversations list, wires the click and refresh streams, and
 * asks the view model to load conversations for the companion's shareType. Each click flips a
 * conversation's isSelected flag and hands the whole live list to the ShareDialogCallback under
 * the type "Conversation". Refresh signals either redraw one row or diff the view model's list
 * into the local one. All subscriptions share one CompositeDisposable that is disposed in
 * onDestroy.
 */
package com.brivarex.chat.fragments.share

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ConversationAdapter
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.helpers.ConversationDiffCallback
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ForwardViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class ConversationShareFragment : Fragment(), View.OnClickListener {


    private lateinit var conversationsAdapter: ConversationAdapter
    private var disposables = CompositeDisposable()
    /**
     * The adapter and the callback hold this same list by reference. It is only cleared and
     * refilled in place, never reassigned here, so both always see its current contents.
     */
    private var conversations: MutableList<ConversationMessageTarget> = ArrayList()
    private lateinit var viewModel: ForwardViewModel
    /**
     * Set only through newInstance. A fragment restored by the system has no callback, so the
     * click paths check isInitialized first.
     */
    private lateinit var mDialogCallback: ShareDialogCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app))
            .get(ForwardViewModel::class.java)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater
            .inflate(R.layout.conversation_share_fragment_layout, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = context!!
        val currentUserId = viewModel.userSession.user!!.userId

        conversationsAdapter = ConversationAdapter(context, conversations, currentUserId).also { adapter ->
            adapter.getClickPublisher().subscribe {
                // it is the adapter position, and it indexes conversations directly because the
                // adapter was built over this same list.
                conversations[it].conversation.isSelected = !conversations[it].conversation.isSelected
                adapter.notifyItemChanged(it)

                // The selection still toggles on screen without a callback; only reporting it to
                // the sheet is skipped.
                if (!::mDialogCallback.isInitialized) return@subscribe
                mDialogCallback.setConversations(conversations, "Conversation")



            }.addTo(disposables)
        }

        // A non-negative value refreshes one item, a negative one reloads the whole list
        viewModel.refreshSignal.observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (it >= 0) {
                conversationsAdapter.notifyItemChanged(it)
            } else {
                val updated = viewModel.conversations
                // The diff is computed while conversations still holds the old rows, since this
                // list is given as the old side. Clearing it first would leave nothing to compare
                // against the updated list.
                val callback = ConversationDiffCallback(conversations, updated)
                val result = DiffUtil.calculateDiff(callback)
                conversations.clear()
                conversations.addAll(updated)
                result.dispatchUpdatesTo(conversationsAdapter)
            }
        }.addTo(disposables)

        requireView().findViewById<ImageView>(R.id.dismissShare).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.searchShare).setOnClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.shareRecyclerView).layoutManager =
            GridLayoutManager(context, 5)
        requireView().findViewById<RecyclerView>(R.id.shareRecyclerView).adapter =
            conversationsAdapter

        // Uses the companion's shareType, which is whatever the most recent newInstance call
        // stored, not a value kept per instance.
        viewModel.loadConversations(shareType)


    }


    override fun onClick(v: View) {

        if (!::mDialogCallback.isInitialized) return

        when (v.id) {

            R.id.searchShare -> mDialogCallback.showUserList()

            R.id.dismissShare -> mDialogCallback.dismiss()

        }

    }


    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }


    companion object {
        /**
         * Shared by every instance. Each newInstance call overwrites it.
         */
        var shareType: String = ""

        fun newInstance(
            dialogCallback: ShareDialogCallback,
            type: String
        ): ConversationShareFragment {
            val fragment = ConversationShareFragment()
            fragment.mDialogCallback = dialogCallback
            shareType = type
            return fragment
        }
    }

}
