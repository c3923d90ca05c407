/*
 * Lists a group's members below two fixed header rows. Positions 0 and 1 are info rows, and every
 * later position maps to the member at position minus headerCount. Header and member rows publish
 * taps to the same click processor, and member rows also publish to the remove processor. The
 * expanded flag is handed to the info rows on each bind.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.holders.InfoViewHolder
import com.brivarex.chat.holders.UserViewHolder
import io.reactivex.processors.PublishProcessor

class GroupMembersAdapter(val context:Context,val groupMembers:GroupChannelMember,var expanded : Boolean) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {


    val infoViewType = 0
    val actionViewType = 1
    val memberViewType = 2
    /**
     * Number of rows ahead of the first member. For example, position 5 shows members[3].
     */
    val headerCount = 2

    val clickPublisher = PublishProcessor.create<Int>()
    val removePublisher = PublishProcessor.create<Int>()


    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder is InfoViewHolder) {
            holder.updateState(position, expanded)
        }else if (holder is UserViewHolder){
            // The access level is looked up by the member's user id as a string. It must be
            // present, since !! throws on a missing key.
            val member = groupMembers.members[position-headerCount]
            val access = groupMembers.accessLevels[member.userId.toString()]!!
            holder.bind(member,access)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {

        val view: View
        val viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder

        when (viewType) {
            // Info and action rows share one layout and holder type; the holder receives its
            // position in updateState.
            infoViewType,actionViewType -> {
                view = LayoutInflater.from(context).inflate(R.layout.info_item, parent, false)
                viewHolder = InfoViewHolder(context, view,clickPublisher)
            }
            else -> {
                view = LayoutInflater.from(context).inflate(R.layout.user_item_layout, parent, false)
                viewHolder = UserViewHolder(context, view,clickPublisher,removePublisher)
            }
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> infoViewType
            1 -> actionViewType
            else -> memberViewType
        }
    }


    /**
     * Members plus the two headers, so an empty member list still shows both header rows (count
     * 2).
     */
    override fun getItemCount() = groupMembers.members.size + headerCount

}
