/*
 * Lists conversations as rows with a photo, a name and a selection mark, and reports taps as row
 * positions. The adapter inflates the same layout for every row and gives each holder the shared
 * click processor and the id of the current conversation. At bind time a holder compares that id
 * with the row's target id. A match draws the fixed icon and title for everyone, and any other row
 * loads the target's photo and name. The processor carries positions, not conversations.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.getDimenOffset
import com.bumptech.glide.request.RequestOptions
import io.reactivex.processors.PublishProcessor
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ConversationAdapter(private val context: Context, private val conversations: MutableList<ConversationMessageTarget>, private val currentConversationId: Long) : RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder>() {

    /**
     * One processor is shared by all holders. As a PublishProcessor, it delivers only the taps
     * made after a subscriber has subscribed.
     */
    private val clickPublisher: PublishProcessor<Int> = PublishProcessor.create()

    fun getClickPublisher(): PublishProcessor<Int> = clickPublisher

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_share_user, parent, false)
        return ConversationViewHolder(context, view, clickPublisher, currentConversationId)
    }

    override fun getItemCount(): Int {
        return conversations.size
    }

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        holder.bind(conversations[position])
    }

    class ConversationViewHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Int>, private val currentConversationId: Long) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // adapterPosition is read at tap time, not at bind time, so it follows later
                // moves. While the row is pending removal it is RecyclerView.NO_POSITION (-1).
                clickPublisher.onNext(adapterPosition)
            }
        }

        fun bind(conversation: ConversationMessageTarget) {

            val userPhoto : ImageView = itemView.findViewById(R.id.userPhoto)
            val userName : TextView = itemView.findViewById(R.id.userName)
            // A null target id becomes -1, so such a row takes the fixed branch only when
            // currentConversationId is also -1. For example, with currentConversationId 42, a row
            // whose targetId is 42 gets the fixed icon and any other id loads its own photo.
            val userId = conversation.conversation.targetId ?: -1L

            if (currentConversationId != userId) {

                GlideHelper.with(context)
                        .load(conversation.conversation.targetPhoto)
                        .error(R.drawable.ic_user)
                        .placeholder(R.drawable.ic_user)
                        .apply(RequestOptions().transform(RoundedCornersTransformation(context.getDimenOffset(), 3)))
                        .into(userPhoto)

                userName.text = conversation.conversation.targetName

            } else {

                // The conversation with everyone gets a fixed icon and title
                userPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.im_chat_with_all))
                val padding = dpToPx(8)
                userPhoto.setPadding(padding, padding, padding, padding)
                userPhoto.background = ContextCompat.getDrawable(context, R.drawable.ic_user)
                userName.text = context.getString(R.string.chat_text_with_all)

            }

            val checkBox: ImageView = itemView.findViewById(R.id.checkBox)
            // GONE rather than INVISIBLE, so an unselected row leaves no empty space where the
            // mark would be.
            checkBox.setVisibility(if (conversation.conversation.isSelected) View.VISIBLE else View.GONE)
        }
    }

}
