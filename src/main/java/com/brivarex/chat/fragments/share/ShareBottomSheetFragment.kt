/*
 * Hosts the share flow as a bottom sheet whose share_container pane swaps between the conversation
 * list and the user list. Both panes receive this sheet as their ShareDialogCallback. They report
 * their current selection through setUsers or setConversations, which also record which kind was
 * reported last. Pressing the share button emits that last-reported list to the static
 * shareMsgPublisher and closes the sheet. newInstance must run before the sheet is shown, because
 * it stores the publisher and the share type in the companion.
 */
package com.brivarex.chat.fragments.share

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.brivarex.chat.R
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.bottomsheet.commons.BaseBottomSheet
import io.reactivex.processors.PublishProcessor

class ShareBottomSheetFragment : BaseBottomSheet(), View.OnClickListener,
    ShareDialogCallback {

    private var users: List<User2>? = null
    private var conversations: List<ConversationMessageTarget>? = null
    /**
     * Holds "User" or "Conversation", whichever pane reported last, and picks the list that
     * onClick emits. For example, toggling a conversation and then a user leaves it at "User".
     */
    private var type: String? = null
    private val tag = "ShareBottomSheetFragment"

    override fun dismiss() {
        dismissSheet()
    }

    override fun showUserList() {
        showFragment(UserShareFragment.newInstance(this))
    }

    override fun showConversationList() {
        showFragment(ConversationShareFragment.newInstance(this, shareType))
    }

    override fun setUsers(users: List<User2>?, type: String) {
        this.users = users
        this.type = type
    }

    override fun setConversations(conversations: List<ConversationMessageTarget>?, type: String) {
        this.conversations = conversations
        this.type = type
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater
            .inflate(R.layout.share_bottom_sheet_dialog, container, false)

    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.shareBtn).setOnClickListener(this)
        showFragment(ConversationShareFragment.newInstance(this, shareType))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.shareBtn -> {
                // Nothing is emitted while type is still null, that is before any item has been
                // toggled. Nothing is emitted either when the list for that type was never set.
                when (type) {
                    "User" -> {
                        if (users != null) {
                            shareMsgPublisher?.onNext(users!!)
                            dismissSheet()
                        }

                    }
                    "Conversation" -> {
                        if (conversations != null) {
                            shareMsgPublisher?.onNext(conversations!!)
                            dismissSheet()
                        }
                    }
                }
            }
        }
    }

    private fun showFragment(fragment: Fragment) {
        // replace removes the current pane, so each switch builds a new pane through newInstance
        // instead of reusing the old one.
        childFragmentManager.beginTransaction().replace(R.id.share_container, fragment, tag).commit()
    }

    override fun onDestroyView() {
        // After this, a share click's safe call on the shared publisher emits nothing. Another
        // sheet needs a new newInstance call to set it again.
        shareMsgPublisher = null
        super.onDestroyView()
    }

    companion object {

        var shareMsgPublisher: PublishProcessor<List<Any>>? = PublishProcessor.create()
        var shareType: String = ""

        fun newInstance(
            shareMsgPublisher: PublishProcessor<List<Any>>,
            type: String
        ): ShareBottomSheetFragment {
            this.shareMsgPublisher = shareMsgPublisher
            shareType = type
            return ShareBottomSheetFragment()
        }

    }

}
