/*
 * Renders a shared contact. Binding casts the message meta to ContactMeta, writes the full name
 * and phone into the title and subtitle, and hands the photo, name and id to loadAvatar for the
 * image. A tap anywhere on the wrapper sends a media-click event with the row's current adapter
 * position into the shared publisher.
 */
package com.brivarex.chat.holders.message

import com.brivarex.chat.R
import com.brivarex.chat.helpers.loadAvatar
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.ContactMeta
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.viewmodel.ChatViewModel
import io.reactivex.processors.PublishProcessor

/**
 * Shows a shared contact with its name, phone and avatar.
 * */
class ContactMessageViewHolder(
    context: Context, itemView: View,
    clickPublisher: PublishProcessor<ActionEvent>
) : MessageViewHolder(context, itemView, clickPublisher) {
    /**
     * The override returns the same publisher that was passed to the base constructor, so the base
     * class and this holder emit into one stream.
     */
    override val clickPublisher: PublishProcessor<ActionEvent> = clickPublisher

    init {
        itemView.findViewById<ConstraintLayout>(R.id.wrapper).setOnClickListener {
            clickPublisher.onNext(
                ActionEvent(
                    MessageAdapter.ClickType.CLICK,
                    MessageAdapter.MessageAction.MEDIA_CLICK,
                    adapterPosition
                )
            )
        }
    }

    @SuppressLint("SetTextI18n")
    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)

        val message = messageGodObject.first!!

        // Any meta other than ContactMeta makes this cast throw.
        val meta = message.meta as ContactMeta

        // These views are looked up on every bind instead of being kept in fields.
        itemView.findViewById<StyledTextView>(R.id.title).text = meta.fullName
        itemView.findViewById<StyledTextView>(R.id.subtitle).text = meta.phone

        (itemView.findViewById<ImageView>(R.id.image)).loadAvatar(meta.photo, meta.fullName, meta.id)

    }
}
