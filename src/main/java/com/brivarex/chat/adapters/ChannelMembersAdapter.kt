/*
 * Lists the members of a group channel, each shown with its access level. Rows come from
 * channelMembers.members, and each row's level is looked up in channelMembers.accessLevels using
 * the member's userId converted to a string. Every holder receives the same click and long-click
 * publishers.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.holders.UserViewHolder
import io.reactivex.processors.PublishProcessor

class ChannelMembersAdapter(val context: Context, val channelMembers: GroupChannelMember, private var conversation: Conversation) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Because both publishers go to every UserViewHolder, one subscription here covers all rows.
     * The holder chooses which Int it emits.
     */
    val clickPublisher: PublishProcessor<Int> = PublishProcessor.create()
    val longClickPublisher: PublishProcessor<Int> = PublishProcessor.create()


    /**
     * Every member needs an entry in accessLevels under the string form of its userId. A missing
     * key makes !! throw while binding that row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as UserViewHolder).bind(channelMembers.members[position], channelMembers.accessLevels[channelMembers.members[position].userId.toString()]!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val v = LayoutInflater.from(context).inflate(R.layout.item_group_member, parent, false)
        return UserViewHolder(context, v, clickPublisher, longClickPublisher)

    }

    override fun getItemCount(): Int {
        return channelMembers.members.size
    }


}
