/*
 * Shows a fixed list of chat entries in a RecyclerView, one contact row per entry, and passes one
 * shared PublishProcessor of Ints to every holder it creates.
 */
package com.brivarex.chat.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.ChatSnapshot
import io.reactivex.processors.PublishProcessor

class ItemListAdapter(private var items: List<ChatSnapshot.Chat>):
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by all holders; as a PublishProcessor it delivers only values emitted after a
     * subscriber attaches.
     */
    val clickPublisher = PublishProcessor.create<Int>()



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createItemHolder only ever makes ContactViewHolder instances.
        bindItemHolder(holder as ContactViewHolder, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(2131558594, parent, false)
        return ContactViewHolder(view, clickPublisher)
    }

    fun bindItemHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(items[position])
    }


}
