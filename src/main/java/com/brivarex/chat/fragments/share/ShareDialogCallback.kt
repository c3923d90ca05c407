/*
 * Lets a share pane switch panes, close the sheet and report its current user or conversation
 * selection.
 */
package com.brivarex.chat.fragments.share

import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.entities.User2

interface ShareDialogCallback {
    fun dismiss()
    fun showUserList()
    fun showConversationList()
    fun setUsers(users: List<User2>?, type: String)
    fun setConversations(conversations: List<ConversationMessageTarget>?, type: String)
}
