/*
 * Renders an audio chat message. The base class binds first, then the message's priority level
 * picks how the progress ring and the action icon look, and the audio metadata fills the title and
 * subtitle. A tap on the image sends a media-click event into the shared click publisher, and
 * whoever subscribes to that publisher acts on it.
 */
package com.brivarex.chat.holders.message

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.viewmodel.ChatViewModel
import com.hmomeni.progresscircula.ProgressCircula
import io.reactivex.processors.PublishProcessor

/**
 * Shows an audio message with its title, subtitle and transfer state.
 * */
class AudioMessageViewHolder(
    context: Context, itemView: View,
    override val clickPublisher: PublishProcessor<ActionEvent>
) : MessageViewHolder(context, itemView, clickPublisher) {
    private val title: TextView = itemView.findViewById(R.id.title)
    private val subtitle: TextView = itemView.findViewById(R.id.subtitle)
    private val image: ImageView = itemView.findViewById(R.id.image)
    private val progressBar = itemView.findViewById<ProgressCircula>(R.id.progressBar)

    init {
        // The position is read when the tap happens, not when the holder is built, so the event
        // names the row this holder shows at that moment.
        image.setOnClickListener {
            clickPublisher.onNext(
                ActionEvent(
                    MessageAdapter.ClickType.CLICK,
                    MessageAdapter.MessageAction.MEDIA_CLICK,
                    adapterPosition
                )
            )
        }
    }

    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)

        val message = messageGodObject.first!!
        // The message state picks the progress display and the action icon
        when (message.priorityLevel) {
            // Level 16 shows an indeterminate ring, 32 a ring filled from the "progress" extra, 64
            // hides the ring with an attention icon, and 128 hides it with a play icon; any other
            // level changes neither view, so both keep what an earlier bind set.
            16 -> {
                progressBar.isVisible = true
                progressBar.isIndeterminate = true
                image.setImageResource(R.drawable.ic_upload)
            }
            32 -> {
                progressBar.isVisible = true
                progressBar.isIndeterminate = false
                // The extra must be present, or the !! throws; an extra of 40 sets the ring's
                // progress to 40.
                progressBar.progress = message.getExtra<Int>("progress")!!
                image.setImageResource(R.drawable.ic_upload)
            }
            64 -> {
                progressBar.isVisible = false
                image.setImageResource(R.drawable.im_attention)
            }
            128 -> {
                progressBar.isVisible = false
                image.setImageResource(R.drawable.ic_play)
            }
        }

        // The meta must be an AudioMeta with a non-null title and subtitle, or the cast or !!
        // throws; both texts are trimmed before display.
        val audioMeta  = message.meta as AudioMeta
        title.text = audioMeta.mediaTitle!!.trim()
        subtitle.text = audioMeta.mediaSubTitle!!.trim()

    }
}
