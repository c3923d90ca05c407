/*
 * Shows one file message: bind reads the FileMeta, sets a fixed file icon, the file name and a
 * short readable size, and a tap on the wrapper emits the adapter position to the shared click
 * processor.
 */
package com.brivarex.chat.holders

import android.content.Context
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.FileMeta
import io.reactivex.processors.PublishProcessor

class FileViewHolder(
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
        (message.meta as FileMeta).also {
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file))
            title.text = it.fileName
            // size is passed as a byte count; formatShortFileSize picks the unit and rounds to a
            // few digits, following the context's locale.
            subtitle.text = Formatter.formatShortFileSize(context, it.size)
        }
    }
}
