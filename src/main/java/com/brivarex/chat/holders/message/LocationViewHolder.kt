/*
 * Binds a location message as a map picture sized to fit within half the screen in each dimension,
 * loaded by Glide from a local file when one exists or from remoteUrl otherwise, with one rounded
 * top corner chosen by direction. Its click listener is replaced on every bind rather than set
 * once in init, so it always holds the attachment being shown. A click asks Google Maps to start
 * navigation to that attachment's coordinates.
 */
package com.brivarex.chat.holders.message

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.meta.LocationMeta
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.helpers.Dimensions
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.fitWithin
import com.brivarex.chat.helpers.screenSize
import com.brivarex.chat.helpers.setViewSize
import com.brivarex.chat.viewmodel.ChatViewModel
import com.bumptech.glide.request.RequestOptions
import io.reactivex.processors.PublishProcessor
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.io.File

class LocationViewHolder(context: Context, itemView: View, override val clickPublisher: PublishProcessor<ActionEvent>) : MessageViewHolder(context, itemView, clickPublisher) {
    private val imageView: ImageView = itemView.findViewById(R.id.messageImage)

    override fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        super.bind(messageGodObject, viewModel)
        val message = messageGodObject.first!!
        val attachment = message.meta!! as LocationMeta

        // map preview fits within half the screen
        val screen = screenSize(context)
        // Integer halves: a 1080x1920 screen gives a 540x960 box, and an odd width such as 1081
        // also gives 540.
        val containerSize = Dimensions(screen.width/2, screen.height/2)
        val mapSize = fitWithin(Dimensions(attachment.dimension), containerSize, false)
        setViewSize(imageView, mapSize)

        val red = dpToPx(20)

        // orEmpty keeps a null localPath from reaching File; the existence check then picks either
        // the local file or remoteUrl.
        val file = File(attachment.localPath.orEmpty())
        if (file.exists() && file.isFile) {
            GlideHelper.with(context).load(file).apply(RequestOptions
                    .bitmapTransform(RoundedCornersTransformation(red, 0,
                            if (message.direction == 1)
                                RoundedCornersTransformation.CornerType.TOP_RIGHT
                            else
                                RoundedCornersTransformation.CornerType.TOP_LEFT))).into(imageView)
        } else {
            GlideHelper.with(context).load(attachment.remoteUrl).apply(RequestOptions
                    .bitmapTransform(RoundedCornersTransformation(red, 0,
                            if (message.direction == 1)
                                RoundedCornersTransformation.CornerType.TOP_RIGHT
                            else
                                RoundedCornersTransformation.CornerType.TOP_LEFT))).into(imageView)
        }

        imageView.setOnClickListener(LocationClickListener(attachment, message, this))


    }

    /**
     * Keeps the holder only to reach its context when the map picture is clicked.
     */
    private class LocationClickListener(private val location: LocationMeta, private val message : Message, private val holder: LocationViewHolder) : View.OnClickListener {
        override fun onClick(v: View) {
            // The URI carries the coordinates as q=lat,lng, and setPackage restricts the intent to
            // the Google Maps app; if no installed activity can handle it, startActivity throws
            // ActivityNotFoundException.
            val gmmIntentUri = Uri.parse("google.navigation:q=${location.lat},${location.lng}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            holder.context.startActivity(mapIntent)
        }
    }


}
