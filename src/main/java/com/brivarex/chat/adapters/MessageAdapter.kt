/*
 * Turns a list of MessagePair into chat bubbles. getItemViewType packs each message's type and
 * direction into one int. onCreateViewHolder unpacks that int to pick a sent or received layout
 * and holder class, and onBindViewHolder hands the message plus the ChatViewModel to that holder.
 * Every holder gets the same actionProcessor, so one subscriber receives actions from all rows,
 * and holders clean up through recycle when RecyclerView takes them back.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.holders.message.AudioMessageViewHolder
import com.brivarex.chat.holders.message.ContactMessageViewHolder
import com.brivarex.chat.holders.message.EmptyMessageViewHolder
import com.brivarex.chat.holders.message.FileMessageViewHolder
import com.brivarex.chat.holders.message.ImageViewHolder
import com.brivarex.chat.holders.message.LocationViewHolder
import com.brivarex.chat.holders.message.MessageViewHolder
import com.brivarex.chat.holders.message.StickerViewHolder
import com.brivarex.chat.holders.message.TextMessageViewHolder
import com.brivarex.chat.holders.message.VideoMessageViewHolder
import com.brivarex.chat.holders.message.VoiceMessageViewHolder
import com.brivarex.chat.viewmodel.ChatViewModel
import io.reactivex.processors.PublishProcessor

/**
 * messages is a read-only List kept by reference, and nothing in this adapter changes it, so any
 * update has to come from whoever owns the list.
 */
class MessageAdapter(private val context : Context, val messages : List<MessagePair>, private val viewModel:ChatViewModel): RecyclerView.Adapter<MessageViewHolder>() {
    /**
     * This is created once per adapter and passed to each holder in onCreateViewHolder. Subscribe
     * here to receive ActionEvent values from every row.
     */
    val actionProcessor = PublishProcessor.create<ActionEvent>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // view types from 1000 up are sent messages, the message type is the offset
        if (viewType >= 1000) {
            // The offset must be 0..9, and anything else throws. A new message type therefore
            // needs a branch both in this when and in the received one below.
            return when(viewType - 1000) {
                0 -> {
                    val view =
                            LayoutInflater.from(context)
                                    .inflate(2131558465, parent, false)
                    // Of all the branches, only the two empty-message holders get a tag, "sent"
                    // here and "received" below, since the same EmptyMessageViewHolder class
                    // serves both sides.
                    view.setTag("sent")
                    EmptyMessageViewHolder(context, view, actionProcessor)
                }
                1 -> {
                    val view=LayoutInflater.from(context).inflate(2131558459,parent,false)

                    ImageViewHolder(context,view, actionProcessor)
                }
                2 -> {
                    val view=LayoutInflater.from(context).inflate(2131558467,parent,false)

                    VideoMessageViewHolder(context,view, actionProcessor)
                }
                3 -> {
                    val view=LayoutInflater.from(context).inflate(2131558453,parent,false)

                    AudioMessageViewHolder(context,view, actionProcessor)
                }
                4 -> {
                    val view=LayoutInflater.from(context).inflate(2131558457,parent,false)

                    FileMessageViewHolder(context,view, actionProcessor)
                }
                5 -> {
                    val view=LayoutInflater.from(context).inflate(2131558463,parent,false)

                    StickerViewHolder(context,view, actionProcessor)
                }
                6 -> {
                    val view = LayoutInflater.from(context).inflate(2131558469, parent, false)

                    VoiceMessageViewHolder(context, view, actionProcessor)
                }
                7 -> {
                    val view = LayoutInflater.from(context).inflate(2131558455, parent, false)

                    ContactMessageViewHolder(context, view, actionProcessor)
                }
                8 -> {
                    val view = LayoutInflater.from(context).inflate(2131558461, parent, false)

                    LocationViewHolder(context, view, actionProcessor)

                }
                9 -> {
                    val view = LayoutInflater.from(context).inflate(2131558451, parent, false)

                    TextMessageViewHolder(context, view, actionProcessor)
                }
                else -> {
                    throw RuntimeException("Invalid Adapter ViewType")
                }
            }
        }
        // Values below 1000 are received messages, so viewType is the message type itself.
        // Negative values or values of 10 to 999 fall to the else and throw.
        return when(viewType) {
            0 -> {
                val view=LayoutInflater.from(context).inflate(2131558464,parent,false)
                view.setTag("received")
                EmptyMessageViewHolder(context,view, actionProcessor)

            }
            1 -> {
                val view=LayoutInflater.from(context).inflate(2131558458,parent,false)

                ImageViewHolder(context,view, actionProcessor)
            }
            2 -> {
                val view=LayoutInflater.from(context).inflate(2131558466,parent,false)

                VideoMessageViewHolder(context,view, actionProcessor)
            }
            3 -> {
                val view=LayoutInflater.from(context).inflate(2131558452,parent,false)

                AudioMessageViewHolder(context,view, actionProcessor)
            }
            4 -> {
                val view=LayoutInflater.from(context).inflate(2131558456,parent,false)

                FileMessageViewHolder(context,view, actionProcessor)
            }
            5 -> {
                val view=LayoutInflater.from(context).inflate(2131558462,parent,false)

                StickerViewHolder(context,view, actionProcessor)
            }
            6 -> {
                val view = LayoutInflater.from(context).inflate(2131558468, parent, false)

                VoiceMessageViewHolder(context, view, actionProcessor)
            }
            7 -> {
                val view = LayoutInflater.from(context).inflate(2131558454, parent, false)

                ContactMessageViewHolder(context, view, actionProcessor)
            }
            8 -> {
                val view = LayoutInflater.from(context).inflate(2131558460, parent, false)

                LocationViewHolder(context, view, actionProcessor)

            }
            9 -> {
                val view = LayoutInflater.from(context).inflate(2131558451, parent, false)

                TextMessageViewHolder(context, view, actionProcessor)
            }
            else -> {
                throw RuntimeException("Invalid Adapter ViewType=$viewType")
            }
        }


    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // Rows are read straight from messages by position, so the list must keep the size and
        // order that RecyclerView was last notified of.
        holder.bind(messages[position],viewModel)
    }

    override fun onViewRecycled(holder: MessageViewHolder) {
        // The holder's own recycle runs before super, so its cleanup finishes before RecyclerView
        // puts it in the pool for reuse.
        holder.recycle()
        super.onViewRecycled(holder)
    }

    override fun getItemViewType(position: Int): Int {
        // Direction 1 keeps the type as is, which means received. Any other direction adds 1000,
        // which means sent. For example, type 4 with direction 1 gives 4 and the received file
        // layout. Type 4 with direction 0 gives 1004, which onCreateViewHolder maps back to offset
        // 4 and the sent file layout. A null first throws here.
        return messages[position].first!!.type + if(messages[position].first!!.direction==1) 0 else 1000

    }

    override fun getItemCount(): Int {
        return messages.size
    }
    enum class MessageAction{
        MESSAGE,MESSAGE_REPLY,MESSAGE_FORWARD,IMAGE_VIDEO_CLICK,CONTACT_CLICK,IMAGE_VIDEO_DOWNLOAD,AUDIO_CLICK,AUDIO_DOWNLOAD,SELECT_MESSAGE,USER_IMAGE,STICKER,

        FILE_DOWNLOAD,FILE_CLICK,VOICE_CLICK,MEDIA_CLICK

    }
    enum class ClickType{
        INNER_CLICK,CLICK,LONG_CLICK
    }


}
