package com.brivarex.chat.viewholders

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.text.format.DateFormat
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.showSavedMessageStyle
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import kotlinx.android.synthetic.main.item_conversation.view.*

class ConversationViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: io.reactivex.processors.PublishProcessor<Pair<ClickType, Int>>,
    private val currentUserId: Long
) : RecyclerView.ViewHolder(itemView) {
    // Listeners are set once per holder and read adapterPosition at click time, so a recycled
    // holder reports its current row; during removal that can be RecyclerView.NO_POSITION.
    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(Pair(ClickType.SHORT, adapterPosition))
        }

        itemView.setOnLongClickListener {
            clickPublisher.onNext(Pair(ClickType.LONG, adapterPosition))
            // Returning true consumes the long press, so the short-click listener does not also
            // fire.
            true
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(conversationMessageTarget: ConversationMessageTarget) {
        val conversation = conversationMessageTarget.conversation
        val message = conversationMessageTarget.message

        val targetId = if (conversation.targetId == null) -1L else conversation.targetId


        // A conversation whose target is the current user gets the saved-message style, which also
        // fills full_name.
        if (targetId != null && currentUserId == targetId) {
            itemView.profile_pic.showSavedMessageStyle(
                textView = itemView.full_name
            )
        } else {
            itemView.profile_pic.loadAvatar(
                conversation.targetPhoto,
                conversation.targetName,
                conversation.thread
            )

            itemView.full_name.text = conversation.targetName
        }

        itemView.time.text = formatTime(conversation.lastUpdate)



        // Each branch sets every color, background and visibility, because holders are recycled
        // and would otherwise keep the previous row's styling.
        if (conversation.unreadCount > 0) {
            itemView.counter.visibility = View.VISIBLE
            // Unread rows never show the pin, even when the conversation is a favorite.
            itemView.imgPin.visibility = View.GONE
            itemView.counter.text = conversation.unreadCount.toString()
            if (conversation.isEnabled) {

                itemView.counter.setBackgroundResource(R.drawable.counter_shap_yellow)
                itemView.counter.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )

            } else {
                itemView.counter.setBackgroundResource(R.drawable.counter_shap_primary)
                itemView.counter.setTextColor(ContextCompat.getColor(context, R.color.white))
            }

            itemView.view.background = ContextCompat.getDrawable(context, R.drawable.corner_primary)

            itemView.full_name.setTextColor(ContextCompat.getColor(context, R.color.white))
            itemView.time.setTextColor(ContextCompat.getColor(context, R.color.white))
            itemView.des.setTextColor(ContextCompat.getColor(context, R.color.white))
            itemView.muteIcon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
            itemView.imgMessageType.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
            itemView.conversationType.setColorFilter(ContextCompat.getColor(context, R.color.white),PorterDuff.Mode.SRC_IN)

        } else {
            itemView.counter.visibility = View.INVISIBLE
            itemView.view.background = ContextCompat.getDrawable(context, R.drawable.conner_19475d)
            itemView.full_name.setTextColor(ContextCompat.getColor(context, R.color.text_title_color))
            itemView.des.setTextColor(ContextCompat.getColor(context, R.color.text_title_color))
            itemView.time.setTextColor(ContextCompat.getColor(context, R.color.text_title_color))
            itemView.muteIcon.setColorFilter(
                ContextCompat.getColor(context, R.color.text_title_color),
                PorterDuff.Mode.SRC_IN
            )
            itemView.imgMessageType.setColorFilter(
                ContextCompat.getColor(context, R.color.text_title_color),
                PorterDuff.Mode.SRC_IN
            )
            itemView.conversationType.setColorFilter(
                ContextCompat.getColor(context, R.color.text_title_color),
                PorterDuff.Mode.SRC_IN
            )

            if (conversation.isFavorite)
                itemView.imgPin.visibility = View.VISIBLE
            else
                itemView.imgPin.visibility = View.GONE
        }

        // Subtitle precedence: typing, then draft, then last message, otherwise hidden.
        if (conversation.isTyping) {
            itemView.des.visibility = View.VISIBLE
            // No color is set here, so the typing text keeps the color picked by the unread branch
            // above.
            itemView.des.setText(R.string.typing)
        } else if (conversation.draftMessage.length > 0) {
            itemView.des.visibility = View.VISIBLE
            itemView.des.text = conversation.draftMessage
            itemView.des.setTextColor(ContextCompat.getColor(context, R.color.draft_color))
        } else if (message != null) {
            itemView.des.visibility = View.VISIBLE
            itemView.des.text = message.getDisplayText(context)
            // Reapplied because an earlier bind of this holder may have left draft_color on des.
            itemView.des.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (conversation.unreadCount > 0) R.color.white else R.color.text_title_color
                )
            )
            if (message.direction == 0) {
                itemView.messageStatus.visibility = View.VISIBLE
                // Only states 0, 2 and 4 change the status icon.
                when (message.deliveryState) {
                    0 -> itemView.messageStatus.setImageResource(R.drawable.ic_message_sent)
                    2 -> itemView.messageStatus.setImageResource(R.drawable.ic_message_read)
                    4 -> itemView.messageStatus.setImageResource(R.drawable.ic_message_delivered)
                }
            } else {
                itemView.messageStatus.visibility = View.GONE
            }
        } else {
            itemView.des.visibility = View.GONE
        }

        if (conversation.isEnabled)
            itemView.muteIcon.visibility = View.VISIBLE
        else
            itemView.muteIcon.visibility = View.GONE


        when (conversation.type) {
            "channel" -> {
                itemView.conversationType.visibility = View.VISIBLE
                itemView.conversationType.setImageResource(R.drawable.channel)
            }
            "group" -> {
                itemView.conversationType.visibility = View.VISIBLE
                itemView.conversationType.setImageResource(R.drawable.group)
            }
            else -> itemView.conversationType.visibility = View.GONE
        }

        if (message != null) {
            // Logged before the type switch, so a crash from the throw below carries the offending
            // message.
            Crashlytics.log(Gson().toJson(message))

            // -1 means the message type has no icon
            val imageId = when (message.type) {
                0 -> -1
                1 -> R.drawable.speaker_icon
                2 -> R.drawable.movie
                3 -> R.drawable.map_icon
                4 -> R.drawable.image_icon
                5 -> -1
                6 -> R.drawable.unnamed
                7 -> R.drawable.contact_icon
                8 -> R.drawable.shopping_bag
                9 -> -1
                else -> throw RuntimeException("Invalid message Type in conversation last message:" + message.type)
            }

            // -1 is the no-icon marker from the table above.
            if (imageId != -1) {
                itemView.imgMessageType.visibility = View.VISIBLE
                itemView.imgMessageType.setImageResource(imageId)
            } else itemView.imgMessageType.visibility = View.GONE
        } else {
            itemView.imgMessageType.visibility = View.GONE
        }
    }


    private fun formatTime(time: Long): String {
        // lastUpdate is in seconds and DateFormat expects milliseconds: 90 becomes 90000. "hh" is
        // a 12-hour clock with no AM/PM, so 13:05 shows as 01:05.
        return DateFormat.format("hh:mm", time * 1000).toString()
    }

    // Sent with the adapter position through clickPublisher.
    enum class ClickType {
        SHORT, LONG
    }
}
