/*
 * Picks users to add to a group or channel. loadMembers subscribes to the DAO's user list and
 * copies it into allMembers. It fills members with only those users not already in holder's
 * members, then signals updateEvents so observers re-read members. addMembersToGroup and
 * addMembersToChannel send the chosen users' ids as a JSON array with the role "member".
 */
package com.brivarex.chat.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import com.brivarex.chat.App
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import io.reactivex.Completable
import io.reactivex.processors.PublishProcessor

class GroupMembersViewModel : ViewModel(), DIComponent.Factory {


    lateinit var userDao: ConversationDao
    lateinit var conversationDao: MessageDao

    lateinit var navEvents: PublishProcessor<NavigationRequest>
    lateinit var chatApi: ChatApi
    val members = mutableListOf<User2>()
    /**
     * Holds every loaded user before filtering. It is private and written only in loadMembers.
     */
    private val allMembers = mutableListOf<User2>()

    /**
     * The emitted value is always 0, so it works only as a "list changed" signal.
     */
    val updateEvents = PublishProcessor.create<Int>()

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    @SuppressLint("CheckResult")
    fun loadMembers(holder: GroupChannelMember?) {


        // The subscription is not stored, and both lists are appended to, not cleared, on each
        // emission. holder must be non-null, or the !! throws inside the callback.
        userDao.getMyUsers().subscribe { list ->

            members.addAll(list.orEmpty())
            allMembers.addAll(list.orEmpty())

            // Keep only users that are not members yet
            members.removeAll(holder!!.members)


            // Emitted after filtering, so observers never see users who are already members.
            updateEvents.onNext(0)

        }

    }

    @SuppressLint("CheckResult")
    fun addMembersToGroup(thread: String, list: List<User2>): Completable {

        // Users with ids 5 and 9 serialize to "[5,9]".
        val json = App.gson.toJson(list.map { user1 ->

            user1.userId
        }.toLongArray())

        return chatApi.addMemberToGroup(thread, json, "member")

    }

    @SuppressLint("CheckResult")
    fun addMembersToChannel(thread: String, list: List<User2>): Completable {


        val json = App.gson.toJson(list.map { user1 ->

            user1.userId
        }.toLongArray())

        // Sends the same payload and role as the group call, to the channel endpoint.
        return chatApi.addMemberToChannel(thread, json, "member")

    }


    fun goBack() {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))

    }
}
