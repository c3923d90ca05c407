/*
 * Binds a sticker message as a square image half the screen width on a side, loaded by Glide from
 * the StickerMeta icon, with the progress bar always hidden. A click on the image, registered once
 * in init, publishes a STICKER event with the current adapter position.
 */
package com.brivarex.chat.holders.message

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.StickerMeta
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.helpers.Dimensions
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.screenSize
import com.brivarex.chat.helpers.setViewSize
import com.brivarex.chat.viewmodel.ChatViewModel
import com.hmomeni.progresscircula.ProgressCircula
import io.reactivex.processors.PublishProcessor

class StickerViewHolder(context: Context, itemView: View, override val clickPublisher: PublishProcessor<ActionEvent>) : MessageViewHolder(context, itemView,clickPublisher) {
    private val imageView: ImageView = itemView.findViewById(R.id.messageImage)
    private val progressBar: ProgressCircula = itemView.findViewById(R.id.progressBar)
    init {
        // Reports STICKER rather than MEDIA_CLICK; adapterPosition is read when clicked.
        imageView.setOnClickListener { clickPublisher.onNext(ActionEvent(MessageAdapter.ClickType.CLICK, MessageAdapter.MessageAction.STICKER, adapterPosition)) }
    }

    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)
        val message = messageGodObject.first!!
        // stickers are shown as a square of half the screen width
        val screen = screenSize(context)
        // Integer half of the width, e.g. 1080 gives 540, used for both sides of the square.
        val imageSize = screen.width/2
        val size = Dimensions(imageSize, imageSize)
        setViewSize(imageView, size)
        // The single-argument override asks Glide for a square of that size; bind throws if meta
        // is null or is not a StickerMeta.
        GlideHelper.with(context).load((message.meta!! as StickerMeta).icon).override(imageSize).into(imageView)
        progressBar.visibility = View.GONE
    }

}
