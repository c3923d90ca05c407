/*
 * Shows a list of app rows in a RecyclerView, or a single placeholder row when the app list is
 * empty. getItemCount and getItemViewType both switch on apps.isEmpty(). View type 0 yields a
 * ClickHolder and type 1 an EmptyViewHolder, and onBindViewHolder chooses its work by holder
 * class. Every ClickHolder publishes into the shared actionPublisher.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.viewholders.ClickHolder
import com.brivarex.chat.viewholders.EmptyViewHolder
import io.reactivex.processors.PublishProcessor

class AppListAdapter(private val context: Context, private val apps: List<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Subscribers observe this one processor for clicks from all rows; it emits pairs of a
     * ClickHolder.ClickType and an Int.
     */
    val actionPublisher = PublishProcessor.create<Pair<ClickHolder.ClickType, Int>>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == 0){
            val view = LayoutInflater.from(context).inflate(R.layout.holder_default_recycler_view, parent, false)
            ClickHolder(context, view, actionPublisher)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.holder_empty_recycler_view, parent, false)

            EmptyViewHolder(context, view)
        }

    }

    override fun getItemCount(): Int {
        return if(apps.isEmpty()) 1 else apps.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ClickHolder){
            holder.reset()
        }else if(holder is EmptyViewHolder){
            holder.setEmptyState(R.drawable.ic_calendar_empty, context.getString(R.string.coming_soon))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (apps.isEmpty()) 1 else 0
    }

}
