/*
 * Shows one audio message in a list: bind reads the message's AudioMeta, loads its thumbnail into
 * the image with Glide and fills the title and subtitle, while a tap on the wrapper pushes the
 * holder's position into the shared click processor.
 */
package com.brivarex.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.helpers.GlideApp
import com.bumptech.glide.request.RequestOptions
import io.reactivex.processors.PublishProcessor

class AudioViewHolder(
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
            // The position is read at tap time, so it stays current after the item moves;
            // RecyclerView reports NO_POSITION (-1) if the item is being removed.
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun bind(message: Message) {
        (message.meta as AudioMeta).also {
            GlideApp.with(context)
                    .asBitmap()
                    .load(it.thumbnail)
                    .placeholder(R.drawable.mw_ic_music)
                    .error(R.drawable.mw_ic_music)
                    .apply(RequestOptions.centerCropTransform())
                    .into(image)
            title.text = it.mediaTitle!!.trim()
            subtitle.text = it.mediaSubTitle!!.trim()
        }
    }
}
