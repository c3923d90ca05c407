package com.brivarex.chat.viewholders

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.ResourceIds
import com.brivarex.chat.entities.Channel
import com.brivarex.chat.helpers.HelperUtils
import com.brivarex.chat.helpers.customviews.EmojiStyledTextView
import com.brivarex.chat.helpers.customviews.StyledTextView
import io.reactivex.h.b_2

class ChannelViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: b_2<Pair<ConversationViewHolder.ClickType, Int>>
) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(Pair(ConversationViewHolder.ClickType.SHORT, adapterPosition))
        }

        // Returning true consumes the long press, so the short-click listener does not also fire.
        itemView.setOnLongClickListener {
            clickPublisher.onNext(Pair(ConversationViewHolder.ClickType.LONG, adapterPosition))
            true
        }
    }

    @SuppressLint("SetTextI18n")
    fun bindChannel(channel: Channel) {
        // A channel without media passes an empty path; the name and thread still go to
        // loadAvatar.
        HelperUtils.loadAvatar(
            itemView.findViewById(ResourceIds.ViewIds.profile_pic),
            channel.media?.path ?: "",
            channel.name,
            channel.thread
        )
        itemView.findViewById<StyledTextView>(ResourceIds.ViewIds.full_name).text = channel.name
        itemView.findViewById<ImageView>(ResourceIds.ViewIds.conversationType).visibility =
            View.VISIBLE
        itemView.findViewById<ImageView>(ResourceIds.ViewIds.conversationType)
            .setImageResource(2131233413)
        itemView.findViewById<ImageView>(ResourceIds.ViewIds.conversationType).setColorFilter(
            ContextCompat.getColor(context, 2131100096),
            android.graphics.PorterDuff.Mode.SRC_IN
        )
        // The counter and mute icon are always hidden for channels.
        itemView.findViewById<StyledTextView>(ResourceIds.ViewIds.counter).visibility = View.GONE
        itemView.findViewById<View>(ResourceIds.ViewIds.view).background =
            ContextCompat.getDrawable(context, 2131230878)
        itemView.findViewById<StyledTextView>(ResourceIds.ViewIds.full_name).setTextColor(
            ContextCompat.getColor(context, 2131100096)
        )
        itemView.findViewById<EmojiStyledTextView>(ResourceIds.ViewIds.des).setTextColor(
            ContextCompat.getColor(context, 2131100096)
        )
        itemView.findViewById<StyledTextView>(ResourceIds.ViewIds.time).setTextColor(
            ContextCompat.getColor(context, 2131100096)
        )
        itemView.findViewById<ImageView>(ResourceIds.ViewIds.muteIcon).visibility = View.GONE
    }
}
