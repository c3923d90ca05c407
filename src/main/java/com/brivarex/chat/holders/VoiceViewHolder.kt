/*
 * Shows one voice message: bind reads the VoiceMeta, shows one of two icons depending on whether
 * it is playing, sets a fixed voice label and shows the duration as minutes and seconds, and a tap
 * on the wrapper emits the adapter position to the shared click processor.
 */
package com.brivarex.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.VoiceMeta
import io.reactivex.processors.PublishProcessor

class VoiceViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: PublishProcessor<Int>
) : RecyclerView.ViewHolder(itemView) {

    private val wrapper: ConstraintLayout = itemView.findViewById(R.id.consWrapper)
    private val image: ImageView = itemView.findViewById(R.id.image)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val subtitle: TextView = itemView.findViewById(R.id.subtitle)

    init {
        wrapper.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun bind(message: Message) {
        (message.meta as VoiceMeta).also {
            if (!it.isPlaying) {
                image.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.mw_ic_music
                    )
                )
            } else {
                image.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.mw_ic_play
                    )
                )
            }
            title.text = context.getString(R.string.meow_message_type_voice)
            // Duration shown as mm:ss
            subtitle.text = String.format("%02d:%02d", it.duration / 60, it.duration % 60)
        }
    }
}
