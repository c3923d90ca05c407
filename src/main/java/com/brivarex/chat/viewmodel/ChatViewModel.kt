package com.brivarex.chat.viewmodel

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.lifecycle.ViewModel
import com.brivarex.chat.App
import com.brivarex.chat.api.Api
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.entities.LinkPreview
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.MessageObject
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.Sender
import com.brivarex.chat.entities.SimplePinMessage
import com.brivarex.chat.entities.Source
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.meta.AudioAttachment
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.entities.meta.FileAttachment
import com.brivarex.chat.entities.meta.ImageAttachment
import com.brivarex.chat.entities.meta.Meta
import com.brivarex.chat.entities.meta.VideoAttachment
import com.brivarex.chat.helpers.ListChangeType
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.MessageParser
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.NavEvent
import com.brivarex.chat.helpers.NotificationHelper
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.ContentEvent
import com.brivarex.chat.helpers.events.MessageWrapper
import com.brivarex.chat.helpers.events.PinEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import com.brivarex.chat.helpers.events.ReadReceiptEvent
import com.brivarex.chat.helpers.events.TargetEvent
import com.brivarex.chat.helpers.events.TargetRef
import com.brivarex.chat.helpers.events.ThreadRefEvent
import com.brivarex.chat.helpers.events.TransferEvent
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import com.brivarex.chat.persistence.ThreadMessageDao
import com.brivarex.chat.player.PlayerLauncher
import com.brivarex.chat.player.WaveVoicePlayer
import com.brivarex.chat.services.DownloadService
import com.brivarex.chat.services.UploadService
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import timber.log.Timber
import java.io.File
import java.util.ArrayList
import java.util.Collections

/**
 * State and actions of one open conversation (ChatFragment, MessageAdapter and the message
 * holders).
 *
 * Fields are written by AppMembersInjector, which wires by type: the users DAO (ConversationDao)
 * goes into userDao, the conversations DAO (MessageDao) into conversationDao and the messages DAO
 * (ThreadMessageDao) into messageDao.
 *
 * [messages] is newest first, the order the DAO pages return; every change to it is announced on
 * [listChanges] as (change, position, count or -1).
 */
class ChatViewModel : ViewModel(), DIComponent.Factory {

    lateinit var app: App
    lateinit var messageDao: ThreadMessageDao
    lateinit var userSession: CurrentUserHolder
    lateinit var userDao: ConversationDao
    lateinit var conversationDao: MessageDao
    lateinit var messageEvents: PublishProcessor<MessageWrapper>
    lateinit var typingEvents: PublishProcessor<TargetRef>
    lateinit var transferEvents: PublishProcessor<TransferEvent>
    lateinit var api: Api
    lateinit var chatApi: ChatApi
    lateinit var notificationBuilder: NotificationHelper
    lateinit var socketServiceEvents: PublishProcessor<ChatEvent>
    lateinit var navEvents: PublishProcessor<NavigationRequest>
    lateinit var voicePlayer: WaveVoicePlayer

    private lateinit var currentConversation: Conversation

    /** The open conversation; set once with [setConversation] before anything else is called. */
    val conversation: Conversation
        get() = currentConversation

    val messages: MutableList<MessagePair> = Collections.synchronizedList(ArrayList())

    val listChanges: PublishProcessor<Triple<ListChangeType, Int, Int>> = PublishProcessor.create()

    /** Pins and unpins of this thread received from the socket, once the conversation is updated. */
    val pinMessageObservable: PublishProcessor<PinEvent> = PublishProcessor.create()

    /** Group members found by the last [loadMentionUsers], shown in the mention list. */
    val searchResult: MutableList<User2> = ArrayList()

    /** Users picked in the mention list, by username. */
    val mentionableUsers: MutableMap<String, User2> = HashMap()

    /**
     * False for a group or channel that is not stored locally, i.e. opened from a search and not
     * joined yet.
     */
    var isJoined = true
        private set

    private var linkPreview: LinkPreview? = null

    private val disposables = CompositeDisposable()
    private val eventDisposables = CompositeDisposable()

    val currentUser: User2?
        get() = userSession.user

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun setConversation(conversation: Conversation) {
        currentConversation = conversation
        val stored: Conversation? = conversationDao.getConversationByThread(conversation.thread)
        isJoined = conversation.type == "single" || stored != null
    }

    fun getUserById(userId: Long): User2? {
        return userDao.getUserById(userId)
    }

    /** Loads the newest page of the thread; the list is replaced and a RESET is announced. */
    fun loadMessages(thread: String = conversation.thread) {
        messageDao.getMessagesForThreadPage(thread, 0, PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                synchronized(messages) {
                    messages.clear()
                    messages.addAll(it)
                }
                listChanges.onNext(Triple(ListChangeType.RESET, 0, -1))
                markRead()
            }, { Timber.e(it) })
            .addTo(disposables)
    }

    /**
     * Clears the conversation's unread count, sends a read receipt for the received messages
     * shown that are not read yet, and marks them read here.
     */
    private fun markRead() {
        conversationDao.clearUnread(conversation.thread)
        val unread = synchronized(messages) { messages.filter(EligibilityFilter) }
        if (unread.isEmpty()) return
        unread.map(SessionExtractor).forEach {
            it.setDeliveryStateRead()
            messageDao.update(it)
        }
        socketServiceEvents.onNext(
            ReadReceiptEvent(conversation.thread, MessageTextExtractor(unread.first()), System.currentTimeMillis() / 1000,
                messages = unread.map(SessionExtractor), targetType = conversation.type, direction = MessageDirection.SENT)
        )
    }

    /** Appends the page older than the oldest message shown. */
    fun loadMore() {
        val oldest = synchronized(messages) { messages.lastOrNull()?.first } ?: return
        messageDao.getMessagesForThreadAndTimeServerWithReferenced(conversation.thread, oldest.timeServer, PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.isEmpty()) return@subscribe
                val start = messages.size
                messages.addAll(it)
                listChanges.onNext(Triple(ListChangeType.ADD_RANGE, start, it.size))
            }, { Timber.e(it) })
            .addTo(disposables)
    }

    /**
     * Reloads the list down to the message [globalId] replies to and announces RESET_PIN with its
     * position. A message no longer stored only announces a RESET.
     */
    fun openReply(globalId: String) {
        val thread = conversation.thread
        messageDao.getMessagesForThread(thread)
            .flatMap { all ->
                val index = all.indexOfFirst { it.globalId == globalId }
                messageDao.getMessagesForThreadPage(thread, 0, maxOf(index + 1, 0) + PAGE_SIZE)
                    .map { Pair(index, it) }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (index, page) ->
                synchronized(messages) {
                    messages.clear()
                    messages.addAll(page)
                }
                if (index >= 0)
                    listChanges.onNext(Triple(ListChangeType.RESET_PIN, index, -1))
                else
                    listChanges.onNext(Triple(ListChangeType.RESET, 0, -1))
            }, { Timber.e(it) })
            .addTo(disposables)
    }

    /**
     * Follows the thread's events: received messages are added, transfers, edits, pins, deletions
     * and read receipts update their rows.
     */
    fun subscribeToEvents() {
        // A fragment made again for the same view model subscribes again; the earlier
        // subscriptions end here.
        eventDisposables.clear()
        val thread = conversation.thread

        messageEvents
            .filter { it.direction == MessageDirection.RECEIVED && it.message.thread == thread }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (indexOf(it.message.globalId) >= 0) return@subscribe
                val reply = if (it.message.referenceType == "reply" && it.message.referenceId.isNotEmpty())
                    messageDao.getByGlobalId(it.message.referenceId) else null
                messages.add(0, MessagePair(it.message, reply))
                listChanges.onNext(Triple(ListChangeType.ADD, 0, -1))
                markRead()
            }, { Timber.e(it) })
            .addTo(eventDisposables)

        transferEvents
            .filter { it.message.thread == thread }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val index = indexOf(it.message.globalId)
                if (index >= 0) {
                    messages[index].first = it.message
                    listChanges.onNext(Triple(ListChangeType.UPDATE, index, -1))
                }
            }, { Timber.e(it) })
            .addTo(eventDisposables)

        socketServiceEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                when (event) {
                    is ContentEvent -> if (event.direction == MessageDirection.RECEIVED) {
                        updateMessage(event.globalId) {
                            content = event.content
                            isEdited = true
                        }
                    }
                    is PinEvent -> if (event.direction == MessageDirection.RECEIVED && event.thread == thread) {
                        updateMessage(event.globalId) { setPinned(!event.unpin) }
                        conversation.pinMsg = if (event.unpin) null else event.message
                        conversation.simplePinMsg = if (event.unpin) null else event.message?.let {
                            SimplePinMessage(it.globalId, it.thread, it.content, it.type, it.senderId, it.timeServer)
                        }
                        if (isJoined) conversationDao.updateSimplePinMessage(thread, conversation.simplePinMsg)
                        pinMessageObservable.onNext(event)
                    }
                    is TargetEvent -> if (event.direction == MessageDirection.RECEIVED && event.thread == thread) {
                        val index = indexOf(event.globalId)
                        if (index >= 0) {
                            messages.removeAt(index)
                            listChanges.onNext(Triple(ListChangeType.REMOVE, index, -1))
                        }
                    }
                    is ReadReceiptEvent -> if (event.direction == MessageDirection.RECEIVED && event.thread == thread) {
                        synchronized(messages) {
                            messages.forEach { pair ->
                                pair.first?.let { if (it.direction == 0) it.setDeliveryStateRead() }
                            }
                        }
                        listChanges.onNext(Triple(ListChangeType.RESET, 0, -1))
                    }
                }
            }, { Timber.e(it) })
            .addTo(eventDisposables)
    }

    /** Asks the socket for the presence of the other user of a single chat. */
    fun listenToUserStatus() {
        socketServiceEvents.onNext(PresenceEvent(userId = conversation.targetIdOrDefault, direction = MessageDirection.SENT))
    }

    /** Asks the socket for the events of this group or channel. */
    fun listenToChannelEvents() {
        socketServiceEvents.onNext(ThreadRefEvent(conversation.thread))
    }

    fun getTypingObservable(thread: String): Flowable<TargetRef> {
        return typingEvents.filter(NameMatcher(thread)).observeOn(AndroidSchedulers.mainThread())
    }

    fun sendTyping() {
        val user = currentUser ?: return
        typingEvents.onNext(
            TargetRef(user.userId, conversation.targetId, conversation.thread, conversation.type, MessageDirection.SENT)
        )
    }

    /**
     * Sends a message to the open conversation, or with [thread] and [targetId] to another one (a
     * forward). The message is stored as pending, shown when it belongs here, and handed to the
     * socket as a SENT event. Text messages carry their mentions, hashtags and links, the link
     * matching the preview set last with its title, description and image.
     */
    fun sendMessage(
        content: String,
        referenceType: String = "none",
        referenceId: String = "",
        targetType: String = conversation.type,
        meta: Meta? = null,
        type: Int = 0,
        referencedMessage: Message? = null,
        targetId: Long = conversation.targetIdOrDefault,
        thread: String = conversation.thread,
        source: Source? = null
    ) {
        val message = buildMessage(content, type, meta, referenceType, referenceId, targetType, targetId, thread)
        message.source = source
        if (type == 0) {
            val objects = ArrayList<MessageObject>()
            objects.addAll(MessageParser.parseTags(content))
            objects.addAll(MessageParser.parseLinks(content, linkPreview ?: LinkPreview()))
            message.objects = objects
            linkPreview = null
        }
        storeAndShow(message, referencedMessage)
        messageEvents.onNext(MessageWrapper(message, MessageDirection.SENT))
    }

    /**
     * A location message: stored and shown, then UploadService uploads its map snapshot and sends
     * it with the snapshot's URL, as [sendMediaMessage] does for files.
     */
    fun sendMessage(type: Int, content: String, meta: Meta?, referenceType: String, referenceId: String, targetType: String) {
        val message = buildMessage(content, type, meta, referenceType, referenceId, targetType,
            conversation.targetIdOrDefault, conversation.thread)
        storeAndShow(message, null)
        UploadService.enqueue(app, message)
    }

    /**
     * Sends a file message: 1 image, 2 video, 3 audio, 4 file, 6 voice. The message is stored and
     * shown, then UploadService uploads the file and sends it once the upload is done.
     */
    fun sendMediaMessage(
        type: Int,
        path: String,
        description: String,
        referenceType: String,
        referenceId: String,
        targetType: String,
        thumbPath: String
    ) {
        val file = File(path)
        val meta: Meta = when (type) {
            1 -> ImageAttachment("", "", path, file.length(), dimensionOf(path, false))
            2 -> VideoAttachment("", thumbPath, path, file.length(), dimensionOf(path, true))
            3 -> AudioMeta("", thumbPath, path, file.nameWithoutExtension, "", file.length())
            4 -> FileAttachment("", path, file.length(), file.name)
            6 -> AudioAttachment("", path, file.length())
            else -> throw IllegalArgumentException("Unsupported media type $type")
        }
        val message = buildMessage(description, type, meta, referenceType, referenceId, targetType,
            conversation.targetIdOrDefault, conversation.thread)
        storeAndShow(message, null)
        UploadService.enqueue(app, message)
    }

    /** Replaces the text of one of the user's messages here and tells the socket. */
    fun editMessage(globalId: String, content: String) {
        updateMessage(globalId) {
            this.content = content
            isEdited = true
            messageDao.update(this)
        }
        socketServiceEvents.onNext(ContentEvent(globalId, content, MessageDirection.SENT))
    }

    /**
     * Opens where the forwarded message at [position] came from: its channel (source type 2) or
     * the profile of its first sender.
     */
    fun forwardMessage(position: Int) {
        val source = messages[position].first?.source ?: return
        val chat = source.data ?: return
        if (source.type == 2) {
            val stored: Conversation? = chat.thread?.let { conversationDao.getConversationByThread(it) }
            if (stored != null) navEvents.onNext(NavigationRequest(NavEvent.OPEN_CONVERSATION, stored))
        } else {
            val user = chat.id?.let { userDao.getUserById(it) }
            if (user != null) navEvents.onNext(NavigationRequest(NavEvent.OPEN_PROFILE, user))
        }
    }

    /**
     * Deletes the message here; with [forEveryone] the socket is asked to delete it for the other
     * side too. The caller removes the row from the list.
     */
    fun requestMessageDeletion(message: Message, forEveryone: Boolean) {
        messageDao.deleteByGlobalIds(arrayOf(message.globalId))
        socketServiceEvents.onNext(
            TargetEvent(message.globalId, message.thread, message.targetType, message.targetId.toString(), forEveryone, MessageDirection.SENT)
        )
    }

    /**
     * Deletes every selected message, as [requestMessageDeletion] does, then drops their rows on
     * the main thread.
     */
    fun deleteMultiSelected(forEveryone: Boolean): Completable {
        val selected = synchronized(messages) { messages.filter { it.first?.isSelected == true } }
        return Completable.fromAction { selected.forEach { requestMessageDeletion(it.first!!, forEveryone) } }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                messages.removeAll(selected)
                listChanges.onNext(Triple(ListChangeType.RESET, 0, -1))
            }
    }

    /** Asks the socket to pin (unpin false) or unpin a message of the thread. */
    fun requestPinMessage(globalId: String, thread: String, unpin: Boolean) {
        socketServiceEvents.onNext(PinEvent(globalId, thread, unpin, direction = MessageDirection.SENT))
    }

    /** Unpins the conversation's pinned message. */
    fun unpinMessage() {
        val globalId = conversation.pinMsg?.globalId ?: conversation.simplePinMsg?.globalId ?: return
        requestPinMessage(globalId, conversation.thread, true)
        conversation.simplePinMsg = null
        conversation.pinMsg = null
        if (isJoined) conversationDao.updateSimplePinMessage(conversation.thread, null)
    }

    fun startDownload(context: Context?, message: Message) {
        context?.let { DownloadService.startDownload(it, message) }
    }

    /** Plays the thread's audio messages in the player, starting at [message]. */
    fun playAudioMessage(context: Context?, message: Message) {
        if (context == null) return
        // The list is newest first; the player gets the audio messages oldest first.
        val audio = synchronized(messages) { messages.filter(IsCompletedFilter).map(SessionExtractor) }.reversed()
        PlayerLauncher.startPlaylist(context, audio, maxOf(audio.indexOf(message), 0))
    }

    fun fetchLinkPreview(url: String): Single<LinkPreview> {
        return chatApi.getLinkPreview(url)
    }

    fun setLinkPreview(preview: LinkPreview) {
        linkPreview = preview
    }

    /** Finds group members for a mention; [searchResult] holds them afterwards. */
    fun loadMentionUsers(query: String): Single<GroupChannelMember> {
        return chatApi.getGroupUsersByUserNameORName(conversation.thread, query)
            .map(EntityUnwrapper)
            .doOnSuccess {
                synchronized(searchResult) {
                    searchResult.clear()
                    searchResult.addAll(it.members)
                }
            }
    }

    fun joinGroup(): Single<JsonObject> {
        return chatApi.joinToGroup(conversation.thread).map(JoinUnwrapper).doOnSuccess { isJoined = true }
    }

    fun joinChannel(): Single<JsonObject> {
        return chatApi.joinToChannel(conversation.thread).map(JoinUnwrapper).doOnSuccess { isJoined = true }
    }

    /** Stores the conversation, e.g. once it has been joined. */
    fun saveConversation() {
        storeUsers()
        conversationDao.upsert(conversation)
    }

    /**
     * Toggles the conversation's muted setting on the server, then stores it. Emits true when the
     * conversation is muted afterwards.
     */
    fun toggleMute(): Single<Boolean> {
        return Single.create<Boolean> { emitter ->
            conversation.toggleEnabled()
            val body = RequestBody.create("application/json".toMediaTypeOrNull(), App.gson.toJson(conversation.settings))
            chatApi.updateConversationSettings(conversation.thread, body)
                .doOnError { conversation.toggleEnabled() }
                .subscribe({
                    conversationDao.updateSettings(conversation.thread, conversation.settings)
                    emitter.onSuccess(conversation.isEnabled)
                }, ErrorForwarder(emitter))
                .addTo(disposables)
        }
    }

    fun unBlockUser(userId: Long): Completable {
        val array = JsonArray()
        array.add(userId)
        return api.unBlockUser(array.toString()).doOnComplete {
            userDao.getUserById(userId)?.let {
                it.isBlocked = false
                userDao.update(it)
            }
        }
    }

    /** Keeps the unsent text of the conversation for the next time it is opened. */
    fun saveDraft(draft: String) {
        conversation.draftMessage = draft
        if (isJoined) conversationDao.updateDraftMessage(conversation.thread, draft)
    }

    fun openConversationInfo() {
        val event = if (conversation.type == "channel") NavEvent.OPEN_CHANNEL_INFO else NavEvent.OPEN_GROUP_INFO
        navEvents.onNext(NavigationRequest(event, conversation.thread))
    }

    fun openUserInfo() {
        val user = conversation.target ?: userDao.getUserById(conversation.targetIdOrDefault) ?: return
        navEvents.onNext(NavigationRequest(NavEvent.OPEN_PROFILE, user))
    }

    /** Protected media needs a paid account: offers the payment dialog. */
    fun onAccessDenied() {
        navEvents.onNext(NavigationRequest(NavEvent.OPEN_PAYMENT_DIALOG))
    }

    override fun onCleared() {
        disposables.clear()
        eventDisposables.clear()
        super.onCleared()
    }

    private fun buildMessage(
        content: String, type: Int, meta: Meta?, referenceType: String, referenceId: String,
        targetType: String, targetId: Long, thread: String
    ): Message {
        val user = currentUser!!
        val now = System.currentTimeMillis() / 1000
        return Message(
            globalId = Message.generateId(user.userId),
            content = content,
            type = type,
            thread = thread,
            meta = meta,
            referenceType = referenceType,
            referenceId = referenceId,
            targetType = targetType,
            targetId = targetId,
            senderId = user.userId,
            direction = 0,
            timeCreated = now,
            timeServer = now,
            sender = Sender.fromUser(user)
        ).apply { markPending() }
    }

    /**
     * Stores a new outgoing message and, when it belongs to this thread, adds it on top. A chat
     * opened from a user and not stored yet is stored with its first message.
     */
    private fun storeAndShow(message: Message, referencedMessage: Message?) {
        messageDao.insert(message)
        val stored: Conversation? = conversationDao.getConversationByThread(message.thread)
        if (stored == null && message.thread == conversation.thread) {
            conversation.lastMessageGlobalId = message.globalId
            conversation.lastMsg = message
            conversation.lastUpdate = message.timeCreated
            storeUsers()
            conversationDao.insertOrIgnore(conversation)
        } else {
            conversationDao.updateLastMessageGlobalId(message.thread, message.globalId)
        }
        if (message.thread == conversation.thread) {
            messages.add(0, MessagePair(message, referencedMessage))
            listChanges.onNext(Triple(ListChangeType.ADD, 0, -1))
        }
    }

    /**
     * Stores the users the conversation's row points at (foreign keys) before the row: a single
     * chat's target, and the signed-in user (stored at sign-in) as owner where none is given. A
     * group or channel has no user as its target.
     */
    private fun storeUsers() {
        if (conversation.ownerId == -1L) conversation.ownerId = currentUser!!.userId
        if (!conversation.isSingle) conversation.targetId = null
        else conversation.target?.let { userDao.insert(it) }
    }

    /** The picture's or video's width and height as "WxH", the form the message holders parse. */
    private fun dimensionOf(path: String, video: Boolean): String {
        if (video) return MediaMetadataRetriever().run {
            try {
                setDataSource(path)
                val width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                if (width == null || height == null) "" else "${width}x${height}"
            } catch (e: RuntimeException) {
                // A file the retriever can't open (e.g. half copied) leaves the size unknown.
                ""
            } finally {
                release()
            }
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return "${options.outWidth}x${options.outHeight}"
    }

    private fun indexOf(globalId: String): Int {
        return synchronized(messages) { messages.indexOfFirst { it.first?.globalId == globalId } }
    }

    private fun updateMessage(globalId: String, change: Message.() -> Unit) {
        val index = indexOf(globalId)
        if (index < 0) return
        messages[index].first?.change()
        listChanges.onNext(Triple(ListChangeType.UPDATE, index, -1))
    }

    /** A join answer without data still counts as joined. */
    private object JoinUnwrapper : io.reactivex.functions.Function<DataWrapper<JsonObject>, JsonObject> {
        override fun apply(wrapper: DataWrapper<JsonObject>) = JsonUnwrapper.apply(wrapper) ?: JsonObject()
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
