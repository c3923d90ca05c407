/*
 * Shows a fixed list of User2 entries as BlockedUserViewHolder rows and gives every holder one
 * shared processor of String and Int pairs, which subscribers read through clickPublisher.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.User2
import com.brivarex.chat.viewholders.BlockedUserViewHolder
import io.reactivex.processors.PublishProcessor

/**
 * users is read-only here and never replaced, so the rows change only if the list behind it is
 * changed elsewhere and the adapter is notified.
 */
class UserListAdapter(private val context: Context, private val users: List<User2>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val clickPublisher = PublishProcessor.create<Pair<String,Int>>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createUserHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindUserHolder(holder as BlockedUserViewHolder, position)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    fun createUserHolder(parent: ViewGroup, viewType: Int): BlockedUserViewHolder{
        val view  = LayoutInflater.from(context).inflate(2131558633, parent, false)
        return BlockedUserViewHolder(view,  clickPublisher)
    }

    fun bindUserHolder(holder: BlockedUserViewHolder, position: Int) {
        holder.bindUser(users[position])
    }

}
