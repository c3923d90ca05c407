/*
 * Fills a sticker pack view once the pack arrives: it stores the pack in a shared Ref so other
 * code holding that Ref can read it, binds its stickers to a four-column grid, sets the title, and
 * restyles the add button as a red remove action for packs flagged isMine.
 */
package com.brivarex.chat.fragments

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.adapters.StickerAdapter
import com.brivarex.chat.entities.StickerPack
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class StickerPackLoadedConsumer(private val stickerPackRef:Ref.ObjectRef<StickerPack>,
                                         private val view:View):Consumer<StickerPack>{
    override fun accept(stickerPack: StickerPack) {
        // Written first, so the reads of stickerPackRef.element below, and any other holder of the
        // Ref, see this pack.
        stickerPackRef.element = stickerPack
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerView)

        recycler.adapter = StickerAdapter(recycler.context,
            R.layout.item_sticker,stickerPack.stickers)

        // Four columns, so for example 10 stickers fill three rows of 4, 4 and 2.
        recycler.layoutManager = GridLayoutManager(recycler.context,4)

        val title = view.findViewById<TextView>(R.id.packTitle)
        title.text = stickerPackRef.element.title

        // For packs that are not flagged isMine, the button keeps whatever text and color it
        // already has.
        if(stickerPackRef.element.isMine){
            //show the button as a red remove action in this case
            val downloadButton = view.findViewById<TextView>(R.id.btnAdd)
            downloadButton.setTextColor(ContextCompat.getColor(downloadButton.context,R.color.colorRed))
            downloadButton.setText(R.string.remove)
        }

    }
}
