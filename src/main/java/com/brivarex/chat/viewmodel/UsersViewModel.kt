/*
 * Queries local users and pushes each result list into usersSubject. Because PublishProcessor does
 * not replay values, the UI must subscribe before calling loadAllUsers or searchUsers, or it will
 * miss that result. resetUsers clears what subscribers show by sending an empty list.
 */
package com.brivarex.chat.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import io.reactivex.processors.PublishProcessor
import io.reactivex.functions.Consumer
import javax.inject.Inject

@SuppressLint("CheckResult")
class UsersViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var userDao: ConversationDao
    @Inject
    lateinit var userSession: CurrentUserHolder
    @Inject
    lateinit var conversationDao: MessageDao

    val usersSubject: PublishProcessor<List<User2>> = PublishProcessor.create()

    val users: MutableList<User2> = mutableListOf()

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun loadAllUsers() {

        // Loads every user by running the same DAO search with an empty query.
        userDao.searchUsers("").subscribe(Consumer {

            usersSubject.onNext(it)

        })

    }

    fun searchUsers(query: String) {

        // Each result from the DAO is pushed to subscribers as a whole list, replacing what they
        // showed before.
        userDao.searchUsers(query).subscribe(Consumer {

            usersSubject.onNext(it)

        })

    }

    fun resetUsers() {

        // Sends an empty list so subscribers clear their display without querying the database.
        usersSubject.onNext(listOf())

    }


}
