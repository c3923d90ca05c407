/*
 * Fills a conversation-list row with a channel's name and avatar and gives it a fixed channel
 * look. Short and long taps go out as ClickType/position pairs, using the same click type as
 * ConversationViewHolder. Listeners are set once, in init, so a recycled holder never stacks
 * handlers. bindChannel only sets views and can run again on every rebind.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.R
import com.brivarex.chat.helpers.loadAvatar
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.Channel
import com.brivarex.chat.helpers.customviews.EmojiStyledTextView
import com.brivarex.chat.helpers.customviews.StyledTextView
import io.reactivex.processors.PublishProcessor

class ChannelViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: PublishProcessor<Pair<ConversationViewHolder.ClickType, Int>>
) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(Pair(ConversationViewHolder.ClickType.SHORT, adapterPosition))
        }

        itemView.setOnLongClickListener {
            clickPublisher.onNext(Pair(ConversationViewHolder.ClickType.LONG, adapterPosition))
            // Returning true consumes the long press, so the short-click listener does not also
            // fire for the same gesture.
            true
        }
    }

    @SuppressLint("SetTextI18n")
    fun bindChannel(channel: Channel) {
        // A channel with no media passes an empty path. The channel name and thread take the place
        // of a user's name and id when loadAvatar draws the avatar.
        itemView.findViewById<ImageView>(R.id.profile_pic).loadAvatar(channel.media?.path ?: "", channel.name, channel.thread)
        itemView.findViewById<StyledTextView>(R.id.full_name).text = channel.name
        itemView.findViewById<ImageView>(R.id.conversationType).visibility =
            View.VISIBLE
        itemView.findViewById<ImageView>(R.id.conversationType)
            .setImageResource(2131233413)
        itemView.findViewById<ImageView>(R.id.conversationType).setColorFilter(
            ContextCompat.getColor(context, 2131100096),
            android.graphics.PorterDuff.Mode.SRC_IN
        )
        // The counter and mute icon are hidden on every bind, so they never show for channel rows.
        itemView.findViewById<StyledTextView>(R.id.counter).visibility = View.GONE
        itemView.findViewById<View>(R.id.view).background =
            ContextCompat.getDrawable(context, 2131230878)
        itemView.findViewById<StyledTextView>(R.id.full_name).setTextColor(
            ContextCompat.getColor(context, 2131100096)
        )
        itemView.findViewById<EmojiStyledTextView>(R.id.des).setTextColor(
            ContextCompat.getColor(context, 2131100096)
        )
        itemView.findViewById<StyledTextView>(R.id.time).setTextColor(
            ContextCompat.getColor(context, 2131100096)
        )
        itemView.findViewById<ImageView>(R.id.muteIcon).visibility = View.GONE
    }
}
