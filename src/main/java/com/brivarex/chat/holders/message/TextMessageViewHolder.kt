/*
 * Renders a text message. The base bind runs first, and this class then replaces the text only for
 * messages whose meta is an ActionMeta.
 */
package com.brivarex.chat.holders.message

import com.brivarex.chat.R
import android.content.Context
import android.view.View
import android.widget.TextView
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.ActionMeta
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.viewmodel.ChatViewModel
import io.reactivex.processors.PublishProcessor

/**
 * Shows a text message; for action messages the text is built from the message.
 * */
class TextMessageViewHolder(
    context: Context, itemView: View,
    clickPublisher: PublishProcessor<ActionEvent>
) : MessageViewHolder(context, itemView, clickPublisher) {
    private val text: TextView = itemView.findViewById(R.id.text)

    override val clickPublisher: PublishProcessor<ActionEvent> = clickPublisher

    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)

        val message = messageGodObject.first!!

        // For any other meta this class leaves the text view untouched; action messages get text
        // built by getDisplayText with the holder's context.
        if (message.meta is ActionMeta) {
            text.text = message.getDisplayText(context)
        }

    }
}
