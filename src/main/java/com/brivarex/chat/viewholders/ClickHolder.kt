/*
 * Turns taps and long presses on a list row into pairs of click kind and adapter position on the
 * shared processor, which the subscriber interprets.
 */
package com.brivarex.chat.viewholders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.processors.PublishProcessor

class ClickHolder(private val context: Context, view: View, clickPublisher: PublishProcessor<Pair<ClickType, Int>>) :
    RecyclerView.ViewHolder(view) {

    init {
        view.setOnClickListener {
            // The position is read when the tap happens, so it can be RecyclerView.NO_POSITION
            // (-1) while the adapter has pending changes.
            clickPublisher.onNext(Pair(ClickType.SHORT, adapterPosition))
        }

        view.setOnLongClickListener {
            clickPublisher.onNext(Pair(ClickType.LONG, adapterPosition))
            // Returning true consumes the long press, so the short-click listener is not fired for
            // the same gesture.
            true
        }
    }

    fun reset() {
    }

    enum class ClickType {
        SHORT,
        LONG
    }

}
