/*
 * Shows one image message: bind picks a source for the thumbnail and loads it with Glide through
 * applyRoundedDrawable(dpToPx(10)), and a tap on the wrapper sends the adapter position to the
 * shared click processor. The local file is used only when it can be read from disk; every other
 * case loads remoteThumbUrl.
 */
package com.brivarex.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.dpToPx
import io.reactivex.processors.PublishProcessor
import java.io.File

class ImageViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: PublishProcessor<Int>
) : RecyclerView.ViewHolder(itemView) {

    private val wrapper: ConstraintLayout = itemView.findViewById(R.id.consWrapper)
    private val image: ImageView = itemView.findViewById(R.id.imgUserMedia)

    init {
        wrapper.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun bind(message: Message) {
        (message.meta as ImageMeta).also {
            if (it.localPath.isNotEmpty()) {
                // A non-empty path is not enough: the file must still exist and be a regular file,
                // so a path to a deleted file or to a directory goes to the remote URL.
                val localFile=File(it.localPath)
                // Prefer the local copy when it is present, otherwise fall back to the remote thumbnail
                if (localFile.exists() && localFile.isFile) {
                    // Glide's into replaces any earlier request on this ImageView, so a recycled
                    // holder does not end up showing the previous message's image.
                    GlideApp.with(context).load(it.localPath)
                        .applyRoundedDrawable(dpToPx(10))
                        .into(image)
                } else {
                    GlideApp.with(context).load(it.remoteThumbUrl)
                        .applyRoundedDrawable(dpToPx(10))
                        .into(image)
                }
            }
            else {
                GlideApp.with(context).load(it.remoteThumbUrl)
                    .applyRoundedDrawable(dpToPx(10))
                    .into(image)
            }
        }
    }
}
