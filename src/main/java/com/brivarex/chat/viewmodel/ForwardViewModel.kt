/*
 * Keeps an in-memory list of conversations that can receive a message, with favourites first, and
 * signals when it changes. loadConversations picks a DAO query by type and subscribes to it. On
 * each new emission it replaces the list contents, then emits on refreshSignal. Every subscription
 * goes into disposables, which onCleared clears.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.persistence.MessageDao
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import java.util.ArrayList
import java.util.Collections
import javax.inject.Inject

class ForwardViewModel : ViewModel(), DIComponent.Factory {
    @Inject
    lateinit var conversationDao: MessageDao

    @Inject
    lateinit var userSession: CurrentUserHolder

    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    val refreshSignal = PublishProcessor.create<Int>()

    val conversations: MutableList<ConversationMessageTarget>
    init {
        conversations = Collections.synchronizedList(ArrayList())
    }

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun loadConversations(type: String)
    {
        val query: Flowable<List<ConversationMessageTarget>>
        // Only the exact value forward limits the query to private conversations. Any other type
        // lists every conversation target.
        when (type) {
            "forward" -> {
                query = conversationDao.onlyPrivate()
            }
            else -> {
                query = conversationDao.observeConversationTargets()
            }
        }

        // distinctUntilChanged drops a list equal to the previous one, so an unchanged query
        // result triggers no rebuild and no signal.
        val disposable = query.ioMainFlowable().distinctUntilChanged().subscribe {
            conversations.clear()
            conversations.addAll(it)
            // Flagged conversations come first
            if (conversations.size > 1) {
                // sortBy is stable and false sorts before true, so favourites move to the front
                // while each group keeps the DAO order. For example, [a, b*, c] becomes [b*, a,
                // c].
                conversations.sortBy { it.conversation.isFavorite.not() }
            }
            // Emitted only after the list is fully rebuilt and sorted, so a listener that reads
            // conversations sees the new contents.
            refreshSignal.onNext(-1)
        }

        disposable.addTo(disposables)
    }

    private val disposables = CompositeDisposable()
    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
