/*
 * Keeps one OkHttp websocket open for the signed-in user and bridges it to the app's RxJava
 * processors. Outgoing subscriptions are set up once in onCreate and forward only SENT events
 * through send, which drops them while not connected. Incoming frames are parsed in onFrame on
 * OkHttp's thread, stored, and re-published as RECEIVED on the same processors. The listener
 * changes the companion's connected flag only for the socket currently held, and reconnects are
 * posted to the main handler, so webSocket is replaced only on the main thread.
 */
package com.brivarex.chat.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.brivarex.chat.App
import com.brivarex.chat.di.NetworkModule
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.NotificationHelper
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.ContentEvent
import com.brivarex.chat.helpers.events.MessageWrapper
import com.brivarex.chat.helpers.events.PinEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import com.brivarex.chat.helpers.events.ReadReceiptEvent
import com.brivarex.chat.helpers.events.TargetEvent
import com.brivarex.chat.helpers.events.TargetRef
import com.brivarex.chat.helpers.events.ThreadEvent
import com.brivarex.chat.helpers.events.UnreadCountEvent
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import com.brivarex.chat.persistence.ThreadMessageDao
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber
import javax.inject.Inject

/**
 * The app's websocket to the chat server. Frames are {"event": name, "data": ...} both ways.
 * Events the app publishes as SENT on the shared streams go out over the socket; frames that come
 * in are stored where they change the database (messages, their conversations, read receipts) and
 * published as RECEIVED. A dropped socket is reopened after RECONNECT_DELAY_MS while the service
 * runs.
 */
class SocketService : Service() {

    @Inject
    lateinit var userSession: CurrentUserHolder
    @Inject
    lateinit var messageEvents: PublishProcessor<MessageWrapper>
    @Inject
    lateinit var typingEvents: PublishProcessor<TargetRef>
    @Inject
    lateinit var socketServiceEvents: PublishProcessor<ChatEvent>
    // The DAOs are named by what they hold: messages, conversations, users.
    @Inject
    lateinit var messageDao: ThreadMessageDao
    @Inject
    lateinit var conversationDao: MessageDao
    @Inject
    lateinit var userDao: ConversationDao
    @Inject
    lateinit var notificationBuilder: NotificationHelper
    @Inject
    lateinit var gson: Gson

    /**
     * Holds the outgoing subscriptions and every pending notification subscription; onDestroy
     * disposes them all at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * Main-thread handler that serializes reconnect decisions with onStartCommand and onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .addInterceptor(NetworkModule.HostSettingInterceptor)
        .build()
    /**
     * Assigned on the main thread but compared by identity on OkHttp's threads in the listener.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * Touched only on the main thread (lifecycle methods and handler tasks), so it needs no
     * volatile.
     */
    private var running = false

    override fun onCreate() {
        super.onCreate()
        (application as App).diComponent.inject(this)
        running = true
        subscribeOutgoing()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated starts do not open a second socket: webSocket stays non-null from connect until
        // a close or failure clears it.
        if (webSocket == null) connect()
        // START_STICKY lets the system recreate the service after it is killed; the new start
        // connects again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        // Pending reconnects are removed first, and the close below cannot schedule a new one:
        // running is false and webSocket is null by the time the listener's posted check runs.
        handler.removeCallbacksAndMessages(null)
        disposables.dispose()
        webSocket?.close(1000, "service stopped")
        webSocket = null
        connected = false
        super.onDestroy()
    }

    private fun connect() {
        // The token is read on every connect, so a reconnect uses the current user's token.
        val token = userSession.user?.token
        if (token == null) {
            // Without a signed-in user there is no one to connect as.
            stopSelf()
            return
        }
        val request = Request.Builder()
            .url(SOCKET_URL)
            .header("Authorization", token)
            .build()
        // newWebSocket returns before the handshake; connected stays false until onOpen, so send
        // drops events in the meantime.
        webSocket = client.newWebSocket(request, Listener())
    }

    private fun scheduleReconnect() {
        // Clearing webSocket lets a new start connect at once; the delayed task then sees a socket
        // and does nothing. Otherwise a drop is retried after 5000 ms.
        webSocket = null
        if (running) handler.postDelayed({ if (running && webSocket == null) connect() }, RECONNECT_DELAY_MS)
    }

    private fun send(event: String, data: Any) {
        val socket = webSocket
        // Events are not queued: anything sent while disconnected is logged and lost.
        if (!connected || socket == null) {
            Timber.d("Socket not connected, %s not sent", event)
            return
        }
        socket.sendEvent(event, gson.toJsonTree(data))
    }

    private fun subscribeOutgoing() {
        // Filtering on SENT keeps the RECEIVED events that onFrame republishes on these same
        // processors from being echoed back to the server.
        messageEvents.filter { it.direction == MessageDirection.SENT }
            .subscribe({ send(EVENT_MESSAGE, it.message) }, { Timber.e(it) })
            .addTo(disposables)
        typingEvents.filter { it.direction == MessageDirection.SENT }
            .subscribe({ send(EVENT_TYPING, it) }, { Timber.e(it) })
            .addTo(disposables)
        // One processor carries several event types; each maps to its wire name only when SENT,
        // and any other type or direction yields null and sends nothing.
        socketServiceEvents
            .subscribe({ event ->
                val name = when (event) {
                    is ReadReceiptEvent -> EVENT_SEEN.takeIf { event.direction == MessageDirection.SENT }
                    is PresenceEvent -> EVENT_PRESENCE.takeIf { event.direction == MessageDirection.SENT }
                    is PinEvent -> EVENT_PIN.takeIf { event.direction == MessageDirection.SENT }
                    is ContentEvent -> EVENT_CONTENT.takeIf { event.direction == MessageDirection.SENT }
                    is TargetEvent -> EVENT_TARGET.takeIf { event.direction == MessageDirection.SENT }
                    is UnreadCountEvent -> EVENT_UNREAD_COUNT.takeIf { event.direction == MessageDirection.SENT }
                    is ThreadEvent -> EVENT_THREAD.takeIf { event.direction == MessageDirection.SENT }
                    else -> null
                }
                if (name != null) send(name, event)
            }, { Timber.e(it) })
            .addTo(disposables)
    }

    /**
     * Runs on OkHttp's reader thread, so database work happens here, off the main thread.
     */
    private fun onFrame(text: String) {
        // Non-object frames, or ones without event or data, are dropped silently; other parse
        // errors throw and are caught in Listener.onMessage.
        val frame = JsonParser().parse(text) as? JsonObject ?: return
        val event = frame.get("event")?.asString ?: return
        val data = frame.get("data") ?: return
        when (event) {
            EVENT_MESSAGE -> onMessage(gson.fromJson(data, Message::class.java))
            EVENT_TYPING -> typingEvents.onNext(
                gson.fromJson(data, TargetRef::class.java).apply { direction = MessageDirection.RECEIVED }
            )
            EVENT_SEEN -> {
                val receipt = gson.fromJson(data, ReadReceiptEvent::class.java)
                    .apply { direction = MessageDirection.RECEIVED }
                // Each listed message found by global id is marked read and written back before
                // the receipt is published, so subscribers querying the database see the new
                // state; unknown ids are skipped.
                receipt.messages?.forEach { read ->
                    messageDao.getByGlobalId(read.globalId)?.let {
                        it.setDeliveryStateRead()
                        messageDao.update(it)
                    }
                }
                socketServiceEvents.onNext(receipt)
            }
            EVENT_PRESENCE -> socketServiceEvents.onNext(
                gson.fromJson(data, PresenceEvent::class.java).apply { direction = MessageDirection.RECEIVED }
            )
            EVENT_PIN -> socketServiceEvents.onNext(
                gson.fromJson(data, PinEvent::class.java).apply { direction = MessageDirection.RECEIVED }
            )
            EVENT_CONTENT -> socketServiceEvents.onNext(
                gson.fromJson(data, ContentEvent::class.java).apply { direction = MessageDirection.RECEIVED }
            )
            EVENT_TARGET -> socketServiceEvents.onNext(
                gson.fromJson(data, TargetEvent::class.java).apply { direction = MessageDirection.RECEIVED }
            )
            EVENT_UNREAD_COUNT -> socketServiceEvents.onNext(
                gson.fromJson(data, UnreadCountEvent::class.java).apply { direction = MessageDirection.RECEIVED }
            )
            EVENT_THREAD -> socketServiceEvents.onNext(
                ThreadEvent(data.asJsonObject.get("thread").asString, MessageDirection.RECEIVED)
            )
            else -> Timber.d("Unhandled socket event %s", event)
        }
    }

    /**
     * Stores an incoming message and its conversation (made when the thread is new), then tells
     * the app and posts its notification.
     */
    private fun onMessage(message: Message) {
        // With no signed-in user the incoming message is not stored or announced at all.
        val me = userSession.user?.userId ?: return
        // 1 marks an incoming message.
        message.direction = 1
        // Times are in seconds: a missing or non-positive time becomes the current milliseconds
        // divided by 1000.
        if (message.timeReceived <= 0) message.timeReceived = System.currentTimeMillis() / 1000
        message.setDeliveryStateDelivered()
        // The message row exists before the conversation points at it through lastMessageGlobalId.
        messageDao.insert(message)
        // The message queries join the sender's User row, and a single chat's conversation points
        // at it: a sender not stored yet is stored from the message, in every kind of chat.
        if (userDao.getUserById(message.senderId) == null) message.senderAsUser()?.let { userDao.insert(it) }

        val conversation = conversationDao.getConversationByThread(message.thread)
        if (conversation != null) {
            conversation.lastMessageGlobalId = message.globalId
            conversation.lastMsg = message
            conversation.lastUpdate = message.timeReceived
            // A negative stored count is treated as 0, so -3 becomes 1 and 4 becomes 5.
            conversation.unreadCount = maxOf(conversation.unreadCount, 0) + 1
            conversationDao.update(conversation)
        } else {
            // Only "single" chats take name and photo from the sender; every other targetType uses
            // the conversation fields, with "" when they are null.
            val single = message.targetType == "single"
            conversationDao.insert(
                Conversation(
                    thread = message.thread,
                    type = message.targetType,
                    // In a single chat the conversation's target is the sender; a group or channel
                    // has no user as its target.
                    targetId = if (single) message.senderId else null,
                    ownerId = me,
                    targetName = (if (single) message.sender?.fullName else message.conversationName) ?: "",
                    targetPhoto = (if (single) message.sender?.photo else message.conversationPhoto) ?: "",
                    lastUpdate = message.timeReceived,
                    unreadCount = 1,
                    lastMessageGlobalId = message.globalId,
                    lastMsg = message
                )
            )
        }

        // Published as RECEIVED, so the outgoing filter does not send it back.
        messageEvents.onNext(MessageWrapper(message, MessageDirection.RECEIVED))
        // The notification is built on an IO thread and posted on the main thread; keeping the
        // subscription in disposables lets onDestroy cancel it.
        notificationBuilder.buildMessageNotifications(message)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ notificationBuilder.postNotification(it) }, { Timber.e(it) })
            .addTo(disposables)
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            connected = true
            Timber.d("Socket connected")
        }

        /**
         * A frame that fails to parse or store is logged and skipped, so the exception does not
         * reach OkHttp's reader.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                onFrame(text)
            } catch (e: Exception) {
                Timber.e(e, "Failed handling socket frame")
            }
        }

        // The server closed its end (e.g. 1001, going away): this end closes too, and onClosed reconnects.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket === this@SocketService.webSocket) connected = false
            // 1000 is the normal closure code; the close completes the handshake that leads to
            // onClosed.
            webSocket.close(1000, null)
        }

        // Only the socket in use says whether the app is connected; one closed earlier says nothing.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket === this@SocketService.webSocket) connected = false
            // Re-checked on the main thread because webSocket may have been replaced between this
            // callback and the posted task.
            handler.post { if (webSocket === this@SocketService.webSocket) scheduleReconnect() }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // OkHttp makes no further calls for a socket after onFailure, so this is where a
            // failed socket schedules its reconnect.
            if (webSocket === this@SocketService.webSocket) connected = false
            Timber.w(t, "Socket failed")
            handler.post { if (webSocket === this@SocketService.webSocket) scheduleReconnect() }
        }
    }

    companion object {
        // The chat server's socket; the setting chat.socket.url (see the README) points this host
        // elsewhere.
        private const val SOCKET_URL = "wss://socket.chat.example:8002/"
        /**
         * Wait between a dropped socket and the next connect attempt: 5 seconds.
         */
        private const val RECONNECT_DELAY_MS = 5000L

        /**
         * The "event" values on the wire; each name is used both for outgoing frames and to
         * dispatch incoming ones.
         */
        const val EVENT_MESSAGE = "message"
        const val EVENT_TYPING = "typing"
        const val EVENT_SEEN = "seen"
        const val EVENT_PRESENCE = "presence"
        const val EVENT_PIN = "pin"
        const val EVENT_CONTENT = "content"
        const val EVENT_TARGET = "target"
        const val EVENT_UNREAD_COUNT = "unread_count"
        const val EVENT_THREAD = "thread"

        @Volatile
        private var connected = false

        @JvmStatic
        fun isConnected(): Boolean = connected
    }
}
