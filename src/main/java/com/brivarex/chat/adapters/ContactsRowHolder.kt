/*
 * Holds a row that nests a horizontal list of users. The row's own click and every inner
 * UserViewHolder click go to the same clickPublisher, so subscribers receive positions from two
 * lists on one stream.
 */
package com.brivarex.chat.adapters

import com.brivarex.chat.R
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.User2
import io.reactivex.processors.PublishProcessor

class ContactsRowHolder(itemView: View, private val clickPublisher: PublishProcessor<Int>, private val currentUserId:Long): RecyclerView.ViewHolder(itemView) {
    init {
        // adapterPosition is read when the click happens, not at bind time, so it follows the row
        // after moves.
        itemView.setOnClickListener { clickPublisher.onNext(adapterPosition) }
    }
    fun bindUsers(list:List<User2>) {
        // Each bind builds a new adapter and layout manager, replacing whatever the inner
        // RecyclerView had before.
        val adapter= UserListAdapter2(itemView.context,list, clickPublisher,currentUserId)
        itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter=adapter
        itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager=LinearLayoutManager(itemView.context,RecyclerView.HORIZONTAL,false)
    }
}
