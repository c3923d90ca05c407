/*
 * DiffUtil callback for the conversation list. Rows count as the same item when their conversation
 * thread is equal. A matched row is rebound when its unread count, last message, last update time
 * or favorite flag differ. It is also rebound when the old list's entry has its isChange flag set.
 */
package com.brivarex.chat.helpers

import androidx.recyclerview.widget.DiffUtil
import com.brivarex.chat.entities.ConversationMessageTarget

class ConversationDiffCallback(
    private val oldConversationList: List<ConversationMessageTarget>,
    private val newConversationList: List<ConversationMessageTarget>

) : DiffUtil.Callback() {

    override fun getNewListSize(): Int {
        return newConversationList.size
    }

    override fun getOldListSize(): Int {
        return oldConversationList.size
    }

    // جهت مقایسه از آی دی استفاده میکنیم
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldConversationList[oldItemPosition].conversation.thread==newConversationList[newItemPosition].conversation.thread
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {


        // Despite the names, newC is the old-list item and oldC the new-list item, so the isChange
        // check below reads and clears the flag on the old list's entry.
        val newC = oldConversationList[oldItemPosition]
        val oldC = newConversationList[newItemPosition]

        // A pending refresh flag forces one rebind and is then cleared
        if(newC.conversation.isChange){
            newC.conversation.isChange = false
            return false
        }

        return oldC.conversation.unreadCount == newC.conversation.unreadCount &&
                oldC.conversation.lastMsg == newC.conversation.lastMsg &&
                oldC.conversation.lastUpdate == newC.conversation.lastUpdate &&
                oldC.conversation.isFavorite == newC.conversation.isFavorite

    }
}
