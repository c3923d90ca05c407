/*
 * Binds an image message: sizes the image view to fit the attachment's dimensions within a width
 * derived from the screen, loads the picture with Glide at that size with one rounded top corner,
 * and decides whether the circular progress shows. A click on the image publishes a MEDIA_CLICK
 * event with the current adapter position through clickPublisher, registered once in init. The
 * local file is preferred when it exists; otherwise the remote thumbnail is loaded.
 */
package com.brivarex.chat.holders.message

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.helpers.Dimensions
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.fitWithin
import com.brivarex.chat.helpers.screenSize
import com.brivarex.chat.helpers.setViewSize
import com.brivarex.chat.viewmodel.ChatViewModel
import com.bumptech.glide.request.RequestOptions
import com.hmomeni.progresscircula.ProgressCircula
import io.reactivex.processors.PublishProcessor
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.io.File

class ImageViewHolder(context: Context, itemView: View, override val clickPublisher: PublishProcessor<ActionEvent>) : MessageViewHolder(context, itemView, clickPublisher) {
    private val imageView: ImageView = itemView.findViewById(R.id.messageImage)
    private val progressBar: ProgressCircula = itemView.findViewById(R.id.progressBar)
    private val cornerRadius: Int = dpToPx(20)
    init {
        // Set once per holder; adapterPosition is read at click time, so the event carries whatever
        // item is bound then.
        itemView.findViewById<ImageView>(R.id.messageImage).setOnClickListener { clickPublisher.onNext(ActionEvent(MessageAdapter.ClickType.CLICK, MessageAdapter.MessageAction.MEDIA_CLICK, adapterPosition)) }
    }

    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)
        val message = messageGodObject.first!!
        val attachment = message.meta as ImageMeta
        // Group messages with direction 1 lose a further 70dp of width on top of the 150dp that
        // every message loses below.
        val screen = if ( message.targetType == "group" && message.direction == 1) {
            screenSize(context).clone().apply { width-=dpToPx(70) }

        }else
            screenSize(context).clone()
        // apply changes screen itself and returns it, so containerSize is that same object; with a
        // 1080px screen, dpToPx(70)=210 and dpToPx(150)=450, a group message with direction 1 gets
        // 420px of width and any other message 630px.
        val containerSize = screen.apply { width-=dpToPx(150) }
        val imageSize= fitWithin(Dimensions(attachment.dimension), containerSize, false)
        setViewSize(imageView, imageSize)

        val file = File(attachment.localPath)
        if ( file.isFile && file.exists()) {
            progressBar.visibility = View.GONE
            // override makes Glide decode to the computed view size; the rounded corner is
            // top-right for direction 1 and top-left otherwise, with a 20dp radius and no margin.
            GlideHelper.with(context).load(file)
                    .override(imageSize.width, imageSize.height)
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(cornerRadius, 0,
                            if (message.direction == 1)
                                RoundedCornersTransformation.CornerType.TOP_RIGHT
                            else
                                RoundedCornersTransformation.CornerType.TOP_LEFT)))
                    .into(imageView)
        } else {
            GlideHelper.with(context).load(attachment.remoteThumbUrl)
                    .override(imageSize.width, imageSize.height)
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(cornerRadius, 0,
                            if (message.direction == 1)
                                RoundedCornersTransformation.CornerType.TOP_RIGHT
                            else
                                RoundedCornersTransformation.CornerType.TOP_LEFT)))
                    .into(imageView)
        }

        // progress is only shown for direction 0 while in state 32
        if (message.direction == 0) {
            // This check runs after the load in both branches, so it alone decides the final
            // progress visibility.
            when (message.priorityLevel) {
                32 -> {
                    progressBar.visibility = View.VISIBLE
                }
                else -> progressBar.visibility = View.GONE
            }
        } else
            progressBar.visibility = View.GONE

    }
}
