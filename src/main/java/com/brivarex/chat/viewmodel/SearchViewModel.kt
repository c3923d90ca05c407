/*
 * Runs searches against ChatApi and looks up local data. Each remote search maps the response to
 * its data with !!, so a response without data ends the Single with a NullPointerException error
 * instead of an empty result. loadUsers fills users synchronously from the DAO and must run before
 * users is read, or the lateinit property throws. getConversation is a plain local lookup by
 * thread key.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.ChatSnapshot
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor
import javax.inject.Inject

class SearchViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var userDao: ConversationDao
    @Inject
    lateinit var conversationDao: MessageDao
    @Inject
    lateinit var chatApi: ChatApi

    @Inject
    lateinit var userSession: CurrentUserHolder

    @Inject
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    /**
     * Stays uninitialized until loadUsers runs.
     */
    lateinit var users: List<User2>

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun loadUsers() {
        users = userDao.getSingleChatUsers()
    }

    fun searchAll(text: String): Single<ChatSnapshot> {

        // Unwraps the full snapshot covering every section; the narrower searches below unwrap one
        // section each.
        return chatApi.searchAllSections(text).map {

            it.data!!

        }


    }

    fun searchUsers(text: String): Single<List<ChatSnapshot.Chat>> {

        return chatApi.searchUserSections(text).map {

            it.data!!

        }


    }

    fun searchGroupChannels(text: String): Single<List<ChatSnapshot.Chat>> {

        return chatApi.searchGroupChannelSections(text).map {

            it.data!!

        }

    }

    fun searchMessages(text: String): Single<List<Message>> {

        return chatApi.searchMessagesSections(text).map {

            it.data!!

        }

    }

    fun getConversation(thread:String):Conversation?{

        // Returns null when no conversation has this thread key.
        return conversationDao.getConversationByThread(thread)

    }


}
