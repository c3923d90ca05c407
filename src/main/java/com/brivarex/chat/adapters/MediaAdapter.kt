/*
 * Shows a user's media messages with a holder chosen by message type, which also serves as the
 * view type. getItemViewType and onCreateViewHolder must therefore agree on the codes. Types 1 and
 * 2 share the group_media layout. Types 3, 4 and 6 reuse the audio_item layout with different
 * holders. All holders publish to the same click processor.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.holders.AudioViewHolder
import com.brivarex.chat.holders.FileViewHolder
import com.brivarex.chat.holders.ImageViewHolder
import com.brivarex.chat.holders.VoiceViewHolder
import io.reactivex.processors.PublishProcessor

class MediaAdapter(val context: Context,val userMedias:List<Message>) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    val clickPublisher = PublishProcessor.create<Int>()

    /**
     * Each holder class has its own bind, so the branch is on the holder class. Every branch
     * passes the message at the same position.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageViewHolder) holder.bind(userMedias[position])
        else if (holder is AudioViewHolder) holder.bind(userMedias[position])
        else if (holder is FileViewHolder) holder.bind(userMedias[position])
        else if (holder is VoiceViewHolder) holder.bind(userMedias[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {

        val view: View
        val viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder

        // view types are the message types of the medias
        when (viewType) {
            // Both codes build an ImageViewHolder. In MessagePagerAdapter, type 1 opens as an
            // image and type 2 as a video.
            1, 2 -> {
                view = LayoutInflater.from(context).inflate(R.layout.group_media, parent, false)
                viewHolder = ImageViewHolder(context, view, clickPublisher)
            }

            3 -> {
                view = LayoutInflater.from(context).inflate(R.layout.audio_item, parent, false)
                viewHolder = AudioViewHolder(context, view, clickPublisher)
            }


            4 -> {
                view = LayoutInflater.from(context).inflate(R.layout.audio_item, parent, false)
                viewHolder = FileViewHolder(context, view, clickPublisher)

            }

            6 -> {
                view = LayoutInflater.from(context).inflate(R.layout.audio_item, parent, false)
                viewHolder = VoiceViewHolder(context, view, clickPublisher)

            }
            else -> {
                // Any other code, such as 5, stops holder creation with an exception. The list may
                // therefore hold only types 1, 2, 3, 4 or 6.
                throw RuntimeException("Invalid Adapter ViewType")


            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return userMedias.size
    }

    override fun getItemViewType(position: Int): Int {
        // type must be non-null, because !! throws for a message without one.
        return userMedias.get(position).type!!

    }
}
