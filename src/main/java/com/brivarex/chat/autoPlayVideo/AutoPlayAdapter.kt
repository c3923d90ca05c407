/*
 * Subclasses create and bind the rows. This base only adds the detach hook, which calls onHidden
 * so that a row leaving the window pauses.
 */
package com.brivarex.chat.autoPlayVideo

import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter of an AAH_CustomRecyclerView: its rows are AutoPlayViewHolders, and a row leaving
 * the window stops its video.
 */
abstract class AutoPlayAdapter : RecyclerView.Adapter<AutoPlayViewHolder>() {

    override fun onViewDetachedFromWindow(holder: AutoPlayViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onHidden()
    }
}
