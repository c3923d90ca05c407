/*
 * Builds a contact list with a fixed layout: a header at position 0, a summary row at 1, a second
 * header at 2, then one row per entry of the pair's second list. getItemViewType picks the row
 * kind from the position alone, onCreateViewHolder inflates the matching holder and
 * onBindViewHolder dispatches on holder class. Summary and contact holders publish into the shared
 * clickSubject.
 */
package com.brivarex.chat.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import io.reactivex.processors.PublishProcessor

class MixedListAdapter(list: Pair<List<User2>, List<Int>>, private val groupId: Long): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var entries = list
    private val viewTypeSummary = 0
    private val viewTypeContact = 1
    private val viewTypeHeader = 2

    val clickSubject = PublishProcessor.create<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == viewTypeSummary){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_summary_recycler_view, parent, false)
            ContactsRowHolder(view, clickSubject, groupId)
        } else if(viewType == viewTypeContact) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_contact_recycler_view, parent, false)
            ContactViewHolder2(view, clickSubject)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_header_recycler_view, parent, false)
            HeaderViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // With no contacts, only the first header and the summary row show; with 4 contacts the
        // count is 7 and contacts fill positions 3 to 6.
        return if(entries.second.isEmpty()) 2 else 3 + entries.second.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ContactsRowHolder){
            holder.bindUsers(entries.first)
        } else if(holder is ContactViewHolder2) {
            // Subtracting 3 turns positions 3 to 6 into indices 0 to 3.
            holder.bindContact(entries.second[position - 3])
        } else if(holder is HeaderViewHolder) {
            holder.bindHeader(position)
        }

    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 || position  == 2) viewTypeHeader else if(position == 1) viewTypeSummary else viewTypeContact
    }
}
