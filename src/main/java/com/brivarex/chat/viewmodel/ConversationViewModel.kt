/*
 * Keeps an in-memory conversation list in step with the local database and tells the UI what to
 * redraw through refreshRequests, where -1 means the whole list and any other value is one row's
 * index. loadConversations must run first: it fills the list and subscribes to typing and message
 * events. The other methods take a position into that list. syncConversations pulls conversations
 * from the server, fills in their display fields and writes messages, users and conversations
 * through the DAOs. leaveConversation calls the server, then waits on a ThreadEvent round trip
 * through socketServiceEvents before removing the row; every subscription is held in one
 * CompositeDisposable.
 */
package com.brivarex.chat.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import com.brivarex.chat.App
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.Channel
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.MessageWrapper
import com.brivarex.chat.helpers.events.TargetRef
import com.brivarex.chat.helpers.events.ThreadEvent
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import com.brivarex.chat.persistence.ThreadMessageDao
import com.crashlytics.android.Crashlytics
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import timber.log.Timber
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ConversationViewModel : ViewModel(), DIComponent.Factory {
    /**
     * Must be called before any other method, because the injected lateinit fields throw
     * UninitializedPropertyAccessException if read before inject fills them.
     */
    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    @Inject lateinit var chatApi : ChatApi
    @Inject lateinit var navEvents: PublishProcessor<NavigationRequest>
    @Inject lateinit var typingEvents: PublishProcessor<TargetRef>
    @Inject lateinit var messageEvents : PublishProcessor<MessageWrapper>
    /**
     * Both written and read by this class: sendMessage emits a SENT ThreadEvent here and listens
     * on the same processor for the RECEIVED answer.
     */
    @Inject lateinit var socketServiceEvents: PublishProcessor<ChatEvent>
    @Inject lateinit var userSession : CurrentUserHolder
    @Inject lateinit var messageDao: ThreadMessageDao
    @Inject lateinit var userDao: ConversationDao
    @Inject lateinit var conversationDao: MessageDao

    /**
     * A value of -1 asks the UI to redraw every row; a value of 0 or more is the index of one
     * changed row in conversations.
     */
    val refreshRequests = PublishProcessor.create<Int>()
    /**
     * The list is synchronized per call, but multi-step edits such as clear, addAll and sort, or
     * an index lookup followed by a write, are wrapped in synchronized(conversations) so readers
     * don't see a half-rebuilt list.
     */
    val conversations: MutableList<ConversationMessageTarget> = Collections.synchronizedList(ArrayList())
    private val disposables = CompositeDisposable()
    /**
     * Schedulers.newThread gives every subscribeOn or observeOn that uses it a fresh thread, so
     * work placed here does not run on the main thread.
     */
    private val scheduler = Schedulers.newThread()

    fun loadConversations(type: String = ""){
        // Only the exact value "forward" selects private conversations; the default and any other
        // string observe all conversation targets.
        val flowable = if (type == "forward") conversationDao.onlyPrivate() else conversationDao.observeConversationTargets()
        val disposable = flowable
            .subscribeOn(scheduler)
            .subscribe(Consumer {
                synchronized(conversations){
                    conversations.clear()
                    conversations.addAll(it)
                    if(conversations.size>1)
                        // Sorting by a Boolean in descending order puts true first, and the sort
                        // is stable. For example, [A not favorite, B favorite, C not favorite]
                        // becomes [B, A, C], so the DAO's order is kept within each group.
                        conversations.sortByDescending { it.conversation.isFavorite }
                    // -1 asks for a refresh of the whole list
                    refreshRequests.onNext(-1)
                }
            })
        disposable.addTo(disposables)

        // debounce passes an event only after 2 seconds with no newer event, so a burst of typing
        // notices marks a row once, 2 seconds after the last one.
        val typingDisposable = typingEvents
            .filter(ReceivedFilter)
            .debounce(2, TimeUnit.SECONDS)
            .subscribeOn(scheduler)
            .subscribe {
                synchronized(conversations){
                    val index = conversations.indexOfFirst { conv ->
                        conv.conversation.thread == it.thread
                    }
                    if (index >= 0) {
                        conversations[index].conversation.isTyping = true
                        refreshRequests.onNext(index)
                        val typingThread = it.thread
                        // Clears the flag 2 seconds later. The row is looked up again by thread,
                        // not by the old index, because the list may have been rebuilt or
                        // re-sorted in between.
                        Flowable.just(index).delay(2,TimeUnit.SECONDS).subscribe {
                            synchronized(conversations){
                                val current = conversations.indexOfFirst { conv ->
                                    conv.conversation.thread == typingThread
                                }
                                if (current >= 0) {
                                    conversations[current].conversation.isTyping = false
                                    refreshRequests.onNext(current)
                                }
                            }
                        }
                    }
                }
            }


        typingDisposable.addTo(disposables)

        // Any message event redraws the whole list, on whichever thread emitted the event.
        val messageDisposable = messageEvents
            .subscribe({
                refreshRequests.onNext(-1)
            })

        messageDisposable.addTo(disposables)
    }

    /**
     * clear, unlike dispose, leaves the CompositeDisposable usable, so loadConversations can
     * subscribe again afterwards.
     */
    fun clearDisposables(){
        disposables.clear()
    }


    @SuppressLint("CheckResult")
    fun syncConversations(): Completable {

        // The request runs on the io scheduler and its result is handled on this class's
        // scheduler. A response with null data still completes, and a request error is passed to
        // the emitter.
        return Completable.create { emitter ->
            chatApi.getConversations().subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe({ conversationsResponse ->
                conversationsResponse.data?.let {
                    val messages = ArrayList<Message>()
                    val groups = ArrayList<User2>()
                    it.forEach { rawConversation ->

                        rawConversation.apply {

                            // For channel and group, the display fields are copied only when the
                            // nested object is present. For single, target must be non-null, and
                            // it is added to groups so its user row is stored too.
                            if (type == "channel") {

                                with(rawConversation.channel){
                                    if (this != null) {


                                        rawConversation.type = "channel"
                                        rawConversation.targetName = name
                                        rawConversation.accessLevel = accessLevel
                                        media?.let {
                                            rawConversation.targetPhoto = it.path
                                        }
                                    }
                                }

                            } else if (type == "group") {

                                with(rawConversation.group){
                                    if (this != null) {

                                        rawConversation.type = "group"
                                        rawConversation.targetName = name
                                        rawConversation.accessLevel = accessLevel
                                        media?.let {
                                            rawConversation.targetPhoto = it.path
                                        }

                                    }
                                }

                            } else if (type == "single"){

                                with(rawConversation){
                                    groups.add(target!!)
                                    targetName = target!!.fullName
                                    targetPhoto = target!!.photo
                                }
                            }
                        }

                        // The direction is 0 when the owner sent the message and 1 otherwise. The
                        // message is marked pending and queued for insertion.
                        rawConversation.lastMsg?.let { message ->
                            rawConversation.lastMessageGlobalId = message.globalId

                            if (message.senderId == rawConversation.ownerId)
                                message.direction = 0
                            else
                                message.direction = 1

                            message.markPending()
                            messages.add(message)

                        }
                        // The pinned message is stored the same way as the last message.
                        // lastMessageGlobalId stays the last message's.
                        rawConversation.pinMsg?.let { message ->

                            if (message.senderId == rawConversation.ownerId)
                                message.direction = 0
                            else
                                message.direction = 1

                            message.markPending()
                            messages.add(message)

                        }

                    }


                    // Messages are inserted before users and conversations, in this order on the
                    // scheduler thread.
                    messageDao.insertAllIgnore(messages)
                    // The thread query joins each message's sender's User row: a sender not stored yet is stored from the message.
                    messages.mapNotNullTo(groups) { it.senderAsUser() }
                    userDao.insert(groups)
                    // Each conversation from the response is written with upsert, one call per
                    // item.
                    it.forEach(conversationDao::upsert)
                    emitter.onComplete()
                } ?: emitter.onComplete()
            }, {
                emitter.onError(it)
                it.printStackTrace()
            })
        }

    }

    @SuppressLint("CheckResult")
    fun sendMessage(position: Int): Completable {
        // Reads the thread when the Completable is subscribed, so position must still be valid at
        // that moment.
        return Completable.create{ emitter ->
            val thread = conversations[position].conversation.thread
            // Sends a SENT ThreadEvent, then completes once a RECEIVED ThreadEvent arrives; the listening starts
            // first, so an answer that comes back at once isn't missed.
            val threadSentDisposable =  socketServiceEvents
                    .filter { it is ThreadEvent && it.direction == MessageDirection.RECEIVED }
                    .map { it as ThreadEvent }
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {

                        // Runs on the main thread. It deletes the stored messages for the thread
                        // and clears the row's message before completing.
                        messageDao.deleteByThread(thread)
                        synchronized(conversations){
                            val conversationMessageTarget = conversations[position]
                            conversationMessageTarget.message = null
                        }
                        emitter.onComplete()

                    }
            threadSentDisposable.addTo(disposables)
            socketServiceEvents.onNext(ThreadEvent(conversations[position].conversation.thread, MessageDirection.SENT))
        }

    }


    fun leaveConversation(position: Int): Completable {
        val thread = conversations[position].conversation.thread
        val conversationType = conversations[position].conversation.type
        // An unrecognised type throws at once, when leaveConversation is called, before any
        // Completable is returned.
        val call = when (conversationType) {
            "channel" -> chatApi.leaveFromChannel(thread)
            "group" -> chatApi.leaveGroup(thread)
            "single" -> chatApi.deleteConversation(thread)
            else ->  throw RuntimeException()
        }

        // doOnComplete runs on the io thread after the server accepts. The work then moves to the
        // scheduler, and the conversation is removed only after sendMessage completes.
        return call.subscribeOn(Schedulers.io()).doOnComplete {
            scheduler.scheduleDirect {
                    sendMessage(position).subscribe({
                        synchronized(conversations){
                            // The row is found again by thread because its index may have changed
                            // while the requests were in flight. deleteByThread runs even when no
                            // row is found.
                            val index = conversations.indexOfFirst { conv ->
                                conv.conversation.thread == thread
                            }
                            if (index >= 0) {
                                conversations.removeAt(index)
                                refreshRequests.onNext(-1)
                            }
                            conversationDao.deleteByThread(thread)
                        }
                    }, { Timber.e(it) }).addTo(disposables)

            }
        }
    }

    fun updateConversationSettings(position: Int) {
        val conversation = conversations[position].conversation
        conversation.apply {
            isChange = true
            toggleEnabled()
        }
        // The settings are serialized after toggleEnabled, so the server receives the new state.
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), App.gson.toJson(conversation.settings))
        chatApi.updateConversationSettings(conversation.thread, body)
                .subscribeOn(Schedulers.io())
                .observeOn(scheduler)
                .doOnError { conversation.toggleEnabled() }
                .subscribe({
                    // The conversation is saved to the DAO only after the server accepts it; on
                    // error the toggle is undone and the failure logged.
                    conversationDao.upsert(conversation)
                    refreshRequests.onNext(position)
                }, ErrorLogger).addTo(disposables)
    }

    /**
     * Runs the DAO lookup on the caller's thread and returns null when the lookup finds nothing.
     */
    fun getUserById(userId: Long) : User2? {
        return userDao.getUserById(userId)
    }

    override fun onCleared() {
        // Drops every subscription this class holds before the ViewModel is destroyed.
        disposables.clear()
        super.onCleared()
    }

    /**
     * Flips the pin, writes it through the DAO on the caller's thread, then re-sorts so pinned
     * rows come first. For example, pinning C in [B pinned, A, C] gives [B, C, A].
     */
    fun togglePinned(position: Int) {
        val conversationMessageTarget = conversations[position]
        val conversation = conversationMessageTarget.conversation
        conversation.isFavorite = !conversation.isFavorite
        conversation.isChange = true
        conversationDao.upsert(conversation)
        if(conversations.size>1)
            conversations.sortByDescending { it.conversation.isFavorite }
        refreshRequests.onNext(-1)
    }

    /**
     * Unwraps the data field of a channel response, which may be null.
     */
    private object DataExtractor : Function<DataWrapper<List<Channel>>, List<Channel>?>{
        override fun apply(t: DataWrapper<List<Channel>>): List<Channel>? {
            return t.data
        }
    }

    /**
     * Lets through only typing events whose direction is RECEIVED.
     */
    private object ReceivedFilter: Predicate<TargetRef>{
        override fun test(t: TargetRef): Boolean {
            return t.direction == MessageDirection.RECEIVED
        }
    }

    /**
     * Reports errors to Crashlytics and does nothing else.
     */
    private object ErrorLogger : Consumer<Throwable>{
        override fun accept(t: Throwable) {
            Crashlytics.logException(t)
        }
    }

    /**
     * Returns the unsubscribed stream of channel lists, so the caller picks the threads and
     * handles a null list.
     */
    fun loadCelebChannels() = chatApi.getCelebChannels().map(DataExtractor)

}
