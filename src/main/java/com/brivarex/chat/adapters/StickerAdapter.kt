/*
 * Shows stickers in rows whose layout the caller chooses, and loads each sticker image from its
 * path. The tapped row position is emitted through one processor shared by all holders. Callers
 * subscribe through getClickPublisher and receive positions, not stickers.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.helpers.GlideHelper
import io.reactivex.processors.PublishProcessor

class StickerAdapter(private val context: Context, private val layout : Int, private val stickers : List<Sticker>) : RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {

    private val clickPublisher: PublishProcessor<Int> = PublishProcessor.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {

        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        return StickerViewHolder(context, view, clickPublisher)
    }

    override fun getItemCount(): Int = stickers.size

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        holder.bind(stickers[position])
    }

    fun getClickPublisher(): PublishProcessor<Int> = clickPublisher

    class StickerViewHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Int>) : RecyclerView.ViewHolder(itemView) {

        init {

            itemView.setOnClickListener {
                clickPublisher.onNext(adapterPosition)
            }
        }

        fun bind(sticker: Sticker) {

            // The cast needs the root view of the layout passed to the constructor to be an
            // ImageView. Any other root throws ClassCastException on the first bind.
            GlideHelper.with(context)
                    .load(sticker.path)
                    .into(itemView as ImageView)
        }

    }
}
