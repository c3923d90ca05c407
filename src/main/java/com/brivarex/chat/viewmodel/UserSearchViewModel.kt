/*
 * Runs a user search through the injected userDao and forwards each emitted result list to
 * searchResultsSubject for observers. create must inject the DAOs before search is called.
 */
package com.brivarex.chat.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import io.reactivex.processors.PublishProcessor
import java.util.ArrayList
import io.reactivex.functions.Consumer
import javax.inject.Inject

@SuppressLint("CheckResult")
class UserSearchViewModel(): ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var conversationDao: MessageDao

    @Inject
    lateinit var userDao: ConversationDao

    val searchResultsSubject: PublishProcessor<List<User2>> = PublishProcessor.create()

    val results: MutableList<User2> = ArrayList()

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun search(query: String) {
        // The returned Disposable is not kept, which is why the class suppresses CheckResult. Each
        // call to search opens another subscription.
        userDao.searchUsers(query).subscribe(Consumer {
            searchResultsSubject.onNext(it)
        })

    }
}
