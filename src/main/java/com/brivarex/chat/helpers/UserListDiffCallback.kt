/*
 * DiffUtil callback for user lists that matches rows by userId.
 */
package com.brivarex.chat.helpers

import androidx.recyclerview.widget.DiffUtil
import com.brivarex.chat.entities.User2

class UserListDiffCallback(
    private val oldUsers: List<User2>,
    private val newUsers: List<User2>

) : DiffUtil.Callback() {

    override fun getNewListSize(): Int {
        return newUsers.size
    }

    override fun getOldListSize(): Int {
        return oldUsers.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldUsers[oldItemPosition].userId==newUsers[newItemPosition].userId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        // Contents always count as equal, so matched users are never rebound; only insertions,
        // removals and moves are dispatched.
        return true

    }
}
