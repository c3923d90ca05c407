package com.brivarex.chat.helpers

import androidx.recyclerview.widget.DiffUtil
import com.brivarex.chat.entities.User2

/**
 * Rows match by userId like UserListDiffCallback, but every kept row is rebound.
 */
class StrictUserDiffCallback(
    private val oldUsers: List<User2>,
    private val newUsers: List<User2>

) : DiffUtil.Callback() {

    override fun getNewListSize(): Int {
        return newUsers.size
    }

    override fun getOldListSize(): Int {
        return oldUsers.size
    }

    // جهت مقایسه از آی دی استفاده میکنیم
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldUsers[oldItemPosition].userId==newUsers[newItemPosition].userId
    }

    // Contents are always treated as changed, so every item is rebound
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        return false
    }
}
