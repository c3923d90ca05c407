/*
 * Shows users as item_the_best rows through LeaderboardViewHolder, and passes each holder the
 * shared click processor and the current user id once, when the holder is created. Binding hands
 * the holder the row's index along with the user.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.viewholders.LeaderboardViewHolder
import io.reactivex.processors.PublishProcessor

class StoryUsersAdapter(private val context: Context, private var users: MutableList<User2>, private var currentUserId: Long) : RecyclerView.Adapter<LeaderboardViewHolder>() {

    private val clickPublisher: PublishProcessor<Int> = PublishProcessor.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaderboardViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_the_best, parent, false)
        // Every holder gets the same processor, so taps from all rows arrive on one stream.
        return LeaderboardViewHolder(context, view, clickPublisher, currentUserId)
    }

    override fun getItemCount(): Int = users.size

    override fun onBindViewHolder(holder: LeaderboardViewHolder, position: Int) {
        holder.bind(users[position], position)
    }
}
