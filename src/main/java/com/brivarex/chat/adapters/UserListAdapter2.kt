/*
 * Binds a list of User2 into rows of one layout, each a UserViewHolder. The clickPublisher and
 * userId come from the caller and are passed to every holder, so clicks leave through the caller's
 * processor rather than one this adapter owns.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.User2
import io.reactivex.processors.PublishProcessor

class UserListAdapter2(private val context: Context, private val conversations:List<User2>, private val clickPublisher:PublishProcessor<Int>, private val userId:Long): RecyclerView.Adapter<UserViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(context).inflate(2131558593, parent, false)
        // The same userId goes to every holder, which compares it with each bound user to choose
        // the saved-message look.
        return UserViewHolder(view,  clickPublisher,userId)


    }

    override fun getItemCount(): Int {
        return conversations.size
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(conversations[position])

    }
}
