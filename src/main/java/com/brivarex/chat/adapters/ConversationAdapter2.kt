/*
 * Shows a list of conversation message targets, or a single empty-state row when the list is
 * empty. Item count and view type both switch on that emptiness, and the view type decides which
 * holder onCreateViewHolder builds. Clicks from every conversation holder go to one shared
 * processor as (click type, position) pairs.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.viewholders.ConversationViewHolder
import com.brivarex.chat.viewholders.EmptyViewHolder
import io.reactivex.processors.PublishProcessor

class ConversationAdapter2(private val context: Context,
                           private val conversations: List<ConversationMessageTarget>,
                           private val conversationId: Long,
                           ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by all conversation holders created here, so a single subscriber receives the click
     * kind and row position for the whole list.
     */
    val clickPublisher = PublishProcessor.create<Pair<ConversationViewHolder.ClickType,Int>>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        if (viewType == 0) {
            view =
                LayoutInflater.from(context).inflate(R.layout.conversation_item, parent, false)
            return ConversationViewHolder(context, view, clickPublisher,conversationId)
        } else {
            view =
                LayoutInflater.from(context).inflate(R.layout.empty_item, parent, false)
            return EmptyViewHolder(context, view)
        }

    }


    override fun getItemCount(): Int {
        // An empty list still reports one item so the empty-state row can appear. For example,
        // zero conversations gives count 1 with view type 1 at position 0.
        if (conversations.isEmpty()) return 1
        return conversations.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Dispatch is on holder class, not position. When the list is empty, position 0 is the
        // empty row, and indexing conversations there would fail.
        if (holder is ConversationViewHolder) {
            val conversationMessageTarget = conversations.get(position)
            holder.bind(conversationMessageTarget)
        } else if (holder is EmptyViewHolder) {
            holder.setEmptyState(R.drawable.ic_conversation_w, context.getString(R.string.no_messages_here_yet))
        }
    }


    // type 1 is the single empty-state row, type 0 a conversation
    override fun getItemViewType(position: Int): Int {
        if (conversations.isEmpty()) return 1

        return 0
    }


}
