/*
 * Binds a file-attachment message row: a title from the attachment's file name, a fixed subtitle
 * string, a formatted size, and an icon with circular progress that depend on the message's
 * priorityLevel. The image click listener is installed once in init and publishes a MEDIA_CLICK
 * event with the holder's current position to the shared clickPublisher, leaving the reaction to
 * its subscribers. bind calls the base bind first, then sets the icon and progress for the state,
 * then the text fields, which are filled in every state. Each handled state sets both the progress
 * visibility and the icon, because a reused holder otherwise keeps the look of the item it showed
 * before.
 */
package com.brivarex.chat.holders.message

import android.content.Context
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.FileMeta
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.viewmodel.ChatViewModel
import com.hmomeni.progresscircula.ProgressCircula
import io.reactivex.processors.PublishProcessor
import java.io.File

class FileMessageViewHolder(context: Context, itemView: View, override val clickPublisher: PublishProcessor<ActionEvent>) : MessageViewHolder(context, itemView, clickPublisher) {
    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
    private val fileSizeView: TextView = itemView.findViewById(R.id.fileSize)
    private val imageView: ImageView = itemView.findViewById(R.id.image)
    private val progressBar: ProgressCircula = itemView.findViewById(R.id.fileMessageProgressBar)

    init {
        // The listener is set once per holder, and adapterPosition is read only when the image is
        // clicked, so each click reports whatever item the holder is bound to at that moment.
        imageView.setOnClickListener { clickPublisher.onNext(ActionEvent(MessageAdapter.ClickType.CLICK, MessageAdapter.MessageAction.MEDIA_CLICK, adapterPosition)) }
    }


    /**
     * Throws if the pair's first is null, if meta is not a FileMeta, or, in state 32, if the
     * progress extra is missing or is not a Number.
     */
    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)
        val message = messageGodObject.first!!
        // Only 128, 32, 16 and 64 are handled; any other value touches neither the progress bar
        // nor the icon, so both keep what an earlier bind on this recycled holder set.
        when (message.priorityLevel) {
            128 -> {
                progressBar.visibility = View.GONE
                imageView.setImageResource(R.drawable.ic_file_download)
            }
            32 -> {
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = false
                // The extra is read as any Number and truncated by toInt, so a progress of 42.9
                // shows as 42.
                progressBar.progress = (message.getExtra<Any>("progress")!! as Number).toInt()
                imageView.setImageResource(R.drawable.ic_file_cancel)
            }
            16 -> {
                progressBar.visibility = View.VISIBLE
                // Indeterminate mode shows activity without a value, so no progress extra is read
                // in this state.
                progressBar.isIndeterminate = true
                imageView.setImageResource(R.drawable.ic_file_cancel)
            }
            64 -> {
                progressBar.visibility = View.GONE
                // Only in this state is the icon chosen by file type; the other handled states
                // show a fixed download or cancel icon.
                val attachment = message.meta as FileMeta
                val file = File(attachment.fileName)
                // extension is the text after the last dot and is upper-cased so matching ignores
                // case: "Scan.final.jpeg" gives "JPEG", which shows the jpg icon, while a name
                // with no dot gives an empty extension and falls to the unknown icon.
                val ext = file.extension.toUpperCase()
                // icon by file type
                when (ext) {
                    "DOC" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_doc))
                    "PDF" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_pdf))
                    "HTML" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_html))
                    "PPT" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_doc))
                    "JS" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_js))
                    "DOCX" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_doc))
                    "JPG" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_jpg))
                    "MP3" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_mp3))
                    "PNG" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_png))
                    "SVG" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_svg))
                    "ZIP" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_zip))
                    "JSON" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_json))
                    "MP4" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_mp4))
                    "HTM" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_html))
                    "ISO" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_iso))
                    "TXT" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_txt))
                    "XLS" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_doc))
                    "XML" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_xml))
                    "JPEG" -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_jpg))
                    else -> imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_unknown))
                }
            }
        }
        // Cast again outside the when so that title and size are set in every state, including
        // unhandled ones.
        val attachment = message.meta as FileMeta
        titleView.text = attachment.fileName.trim()
        subtitleView.text = context.getString(R.string.documentTitle)
        // size is a byte count; formatShortFileSize turns it into a short, locale-aware string
        // with a unit such as KB or MB.
        fileSizeView.text = Formatter.formatShortFileSize(context, attachment.size)

    }


}
