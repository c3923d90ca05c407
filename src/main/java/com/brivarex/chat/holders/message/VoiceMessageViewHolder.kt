/*
 * Renders a voice message row: a duration label, a circular progress indicator and an action icon
 * chosen by priorityLevel. Taps on the image view emit MEDIA_CLICK with the current adapter
 * position. bind also stores the row's AudioWaveView in ChatFragment.recyclersMap under the
 * message's globalId. recycle removes that entry using the id kept in the view's tag, so it relies
 * on bind having run first. Views are looked up again with findViewById on each bind rather than
 * cached.
 */
package com.brivarex.chat.holders.message

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter.ClickType
import com.brivarex.chat.adapters.MessageAdapter.MessageAction
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.VoiceMeta
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.viewmodel.ChatViewModel
import com.hmomeni.progresscircula.ProgressCircula

internal class VoiceMessageViewHolder(context : Context, itemView : View, override val clickPublisher: io.reactivex.processors.PublishProcessor<ActionEvent>) : MessageViewHolder(context, itemView, clickPublisher) {




    init {
        itemView.findViewById<ImageView>(R.id.image).setOnClickListener {
            clickPublisher.onNext(ActionEvent(ClickType.CLICK, MessageAction.MEDIA_CLICK, adapterPosition))
        }
    }

    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)

        val voiceMeta = messageGodObject.first!!.meta as VoiceMeta
        val message = messageGodObject.first!!

        // Seconds are split into minutes and remainder, so a duration of 125 gives "02:05";
        // minutes have no cap, so 6000 gives "100:00".
        itemView.findViewById<StyledTextView>(R.id.timeText).text = String.format("%02d:%02d", voiceMeta.duration / 60, voiceMeta.duration % 60)

        // Unlike the video row, direction is not checked, and levels outside these four leave the
        // indicator and icon as they were.
        when (message.priorityLevel) {
            16 -> {
                itemView.findViewById<ProgressCircula>(R.id.voiceMessageProgressBar).visibility = View.VISIBLE
                itemView.findViewById<ProgressCircula>(R.id.voiceMessageProgressBar).isIndeterminate = true
                itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.baseline_pause)
            }
            32 -> {
                itemView.findViewById<ProgressCircula>(R.id.voiceMessageProgressBar).visibility = View.VISIBLE
                itemView.findViewById<ProgressCircula>(R.id.voiceMessageProgressBar).isIndeterminate = false
                // Same requirement as the video row: the "progress" extra must exist and be a
                // Number, and the value is truncated to an Int.
                itemView.findViewById<ProgressCircula>(R.id.voiceMessageProgressBar).progress = (messageGodObject.first!!.getExtra<Any>("progress")!! as Number).toInt()
                itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.baseline_pause)
            }
            64 -> {
                itemView.findViewById<ProgressCircula>(R.id.voiceMessageProgressBar).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.outline_add_24)
            }
            128 -> {
                itemView.findViewById<ProgressCircula>(R.id.voiceMessageProgressBar).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.baseline_info_24)
            }

        }


        // Track the waveform view by message id while this holder is bound
        itemView.findViewById<AudioWaveView>(R.id.progress).tag = message.globalId
        // A later bind with the same globalId replaces the stored view; nothing is stored while
        // recyclersMap is null.
        ChatFragment.recyclersMap?.put(message.globalId, itemView.findViewById(R.id.progress))
    }

    override fun recycle() {
        // The tag set in bind supplies the key; before any bind the tag is null and the String
        // cast throws.
        ChatFragment.recyclersMap?.remove(itemView.findViewById<AudioWaveView>(R.id.progress).tag as String)
    }


}
