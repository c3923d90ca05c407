/*
 * Lists group members as UserHolder rows, one per User2 in groupMembers. Creation and binding go
 * through createMemberViewHolder and bindMember. Every holder receives the same clickSubject, so
 * one subscriber sees clicks from all rows.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.viewholders.UserHolder
import io.reactivex.processors.PublishProcessor

class GroupMemberAdapter(private val context: Context, private var groupMembers: List<User2>): RecyclerView.Adapter<UserHolder>() {

    val clickSubject = PublishProcessor.create<Int>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserHolder {
        return createMemberViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: UserHolder, position: Int) {
        bindMember(holder, position)
    }

    override fun getItemCount(): Int {
        return groupMembers.size
    }

    fun createMemberViewHolder(parent: ViewGroup, viewType: Int): UserHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_selection_member, parent, false)
        return UserHolder(context, view, clickSubject)
    }

    fun bindMember(holder: UserHolder, position: Int){
        // position comes from RecyclerView and stays below getItemCount, so it is a valid index
        // into groupMembers.
        holder.bind(groupMembers[position])
    }



}
