/*
 * Renders a video message row with a sized thumbnail, a circular progress indicator and a status
 * icon. The constructor caches the three views and turns thumbnail taps into MEDIA_CLICK events on
 * clickPublisher. bind runs the base binding first, then fits the video dimension to the screen
 * and sets indicator and icon from direction and priorityLevel. Last, it loads the thumbnail
 * through Glide with one rounded corner. bind expects first to be non-null and its meta to be a
 * VideoMeta.
 */
package com.brivarex.chat.holders.message

import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.fitWithin
import com.brivarex.chat.helpers.screenSize
import com.brivarex.chat.helpers.setViewSize
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter.ClickType
import com.brivarex.chat.adapters.MessageAdapter.MessageAction
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.VideoMeta
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.helpers.Dimensions
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.viewmodel.ChatViewModel
import com.bumptech.glide.request.RequestOptions
import com.hmomeni.progresscircula.ProgressCircula
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.io.File
import java.util.Locale

internal class VideoMessageViewHolder(context : Context, itemView : View, override val clickPublisher: io.reactivex.processors.PublishProcessor<ActionEvent>) : MessageViewHolder(context, itemView, clickPublisher) {

    /**
     * 20 dp turned into pixels so the corner radius passed with placement keeps the same
     * physical size on every screen density.
     */
    private val thumbnailSize = dpToPx(20)

    private val videoMessageImage: ImageView = itemView.findViewById(R.id.videoImage)
    private val videoMessageIcon: ImageView = itemView.findViewById(R.id.videoIcon)
    private val videoMessageProgressBar: ProgressCircula = itemView.findViewById(R.id.videoMessageProgressBar)


    init {
        videoMessageImage.setOnClickListener {
            // adapterPosition is read when the tap happens, not when the listener is set, so the
            // event names the row this holder shows at that moment even after rebinding.
            clickPublisher.onNext(ActionEvent(ClickType.CLICK, MessageAction.MEDIA_CLICK, adapterPosition))
        }
    }

    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)

        // Both the !! and the cast throw for a message without first or with non-video meta, so
        // only video messages may reach this holder.
        val videoMeta = messageGodObject.first!!.meta as VideoMeta
        val message = messageGodObject.first!!
        // The same size goes to setViewSize and to Glide's override below, so the decoded bitmap
        // matches the view's layout size.
        val imageSize = fitWithin(Dimensions(videoMeta.dimension), screenSize(context), false)

        setViewSize(videoMessageImage, imageSize)

        // Only direction 1 takes this branch; every other value uses the else branch, whose level
        // 16 case changes no view.
        if (message.direction == 1) {
            // A priorityLevel other than the four listed touches neither view, so they keep
            // whatever state the last bound message left.
            when (message.priorityLevel) {
                16 -> {
                    videoMessageProgressBar.visibility = View.VISIBLE
                    videoMessageProgressBar.isIndeterminate = true
                    videoMessageIcon.visibility = View.VISIBLE
                    videoMessageIcon.setImageResource(R.drawable.baseline_pause)
                }
                32 -> {
                    videoMessageProgressBar.visibility = View.VISIBLE
                    videoMessageProgressBar.isIndeterminate = false
                    // The "progress" extra must be present and numeric or this throws; toInt
                    // truncates, so 42.7 shows as 42.
                    videoMessageProgressBar.progress = (messageGodObject.first!!.getExtra<Any>("progress")!! as Number).toInt()
                    videoMessageIcon.visibility = View.VISIBLE
                    videoMessageIcon.setImageResource(R.drawable.baseline_pause)
                }
                64 -> {
                    videoMessageProgressBar.visibility = View.GONE
                    videoMessageIcon.visibility = View.VISIBLE
                    videoMessageIcon.setImageResource(R.drawable.outline_add_24)
                }
                128 -> {
                    videoMessageProgressBar.visibility = View.GONE
                    videoMessageIcon.visibility = View.VISIBLE
                    videoMessageIcon.setImageResource(R.drawable.baseline_info_24)
                }

            }
        } else {
            when (message.priorityLevel) {
                16 -> {
                    timber.log.Timber.d("")
                }
                32 -> {
                    videoMessageProgressBar.visibility = View.VISIBLE
                    videoMessageIcon.visibility = View.VISIBLE
                    videoMessageIcon.setImageResource(R.drawable.baseline_pause)
                    videoMessageProgressBar.progress = (messageGodObject.first!!.getExtra<Any>("progress")!! as Number).toInt()
                }
                64 -> {
                    videoMessageProgressBar.visibility = View.GONE
                    videoMessageIcon.visibility = View.VISIBLE
                    videoMessageIcon.setImageResource(R.drawable.outline_add_24)
                }
                128 -> {
                    videoMessageProgressBar.visibility = View.GONE
                    videoMessageIcon.visibility = View.VISIBLE
                    videoMessageIcon.setImageResource(R.drawable.baseline_info_24)
                }
            }

        }

        val imageAddress = videoMeta.remoteThumbUrl
        // When a file exists at that path it is loaded from disk as a File; otherwise the string
        // itself is passed to Glide as the source.
        val imageSource = if (File(imageAddress).exists())
            File(imageAddress) else imageAddress

        // Only the language code is compared. With direction 1, "en" rounds the top-right corner
        // and any other language the top-left; the else branch mirrors this.
        val placement = if (message.direction == 1)
        {if (Locale.getDefault().language == "en") RoundedCornersTransformation.CornerType.TOP_RIGHT else RoundedCornersTransformation.CornerType.TOP_LEFT}
        else
        {if (Locale.getDefault().language == "en") RoundedCornersTransformation.CornerType.TOP_LEFT else RoundedCornersTransformation.CornerType.TOP_RIGHT}


        // The transformation rounds only the chosen corner, with radius thumbnailSize and margin
        // 0.
        GlideHelper.with(context)
            .load(imageSource).override(imageSize.width, imageSize.height).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(thumbnailSize, 0, placement)))
            .into(videoMessageImage)
    }
}
