/*
 * Shows a list of User2 contacts in a RecyclerView. Every row inflates the same layout and gets a
 * ContactViewHolder that shares this adapter's clickPublisher, so one subscriber hears clicks from
 * all rows as Int values.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.User2
import com.brivarex.chat.viewholders.ContactViewHolder
import io.reactivex.processors.PublishProcessor

class ContactListAdapter(
    private val context: Context,
    var contacts: List<User2>,
    private val userId: Long
): RecyclerView.Adapter<ContactViewHolder>() {
    val clickPublisher = PublishProcessor.create<Int>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(context).inflate(2131558594, parent, false)
        return ContactViewHolder(context,view,clickPublisher)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
      // userId is passed unchanged to each row, and contacts is read fresh on each bind, so
      // reassigning it changes what later binds show.
      holder.bindContact(contacts[position],userId)
    }
}
