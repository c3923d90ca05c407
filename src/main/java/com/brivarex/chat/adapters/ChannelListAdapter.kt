/*
 * Shows a fixed list of Channel entities as RecyclerView rows and exposes row clicks as a stream.
 * Every holder is created with the adapter's single clickPublisher, so subscribers receive a pair
 * of click type and Int from any row. ChannelViewHolder decides what goes into that pair. Binding
 * hands the Channel at the row position to the holder.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.Channel
import com.brivarex.chat.viewholders.ChannelViewHolder
import com.brivarex.chat.viewholders.ConversationViewHolder
import io.reactivex.processors.PublishProcessor

class ChannelListAdapter(private val context: Context, private val channels: List<Channel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created once per adapter and shared by all holders. A PublishProcessor does not replay, so
     * clicks made before anyone subscribes are lost.
     */
    val clickPublisher: PublishProcessor<Pair<ConversationViewHolder.ClickType, Int>> = PublishProcessor.create()


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createChannelViewHolder(viewGroup, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always produces a ChannelViewHolder, whatever
        // the viewType.
        bindChannelViewHolder(holder as ChannelViewHolder, position)
    }


    override fun getItemCount(): Int {
        return channels.size
    }


    fun createChannelViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_channel_recycler_view, parent, false)
        return ChannelViewHolder(context, v, clickPublisher)

    }

    fun bindChannelViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        holder.bindChannel(channel)
    }
}
