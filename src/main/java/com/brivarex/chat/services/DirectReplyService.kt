/*
 * Handles the inline reply typed into a chat notification. The original message arrives as JSON in
 * the "message" extra and the typed text in "reply". The service makes sure the sender exists as a
 * stored user and builds an outgoing reply message. It stores the reply, then updates or creates
 * the conversation row for its thread. Finally it posts the reply as a socket "message" event and,
 * on success, cancels the notification it came from.
 */
package com.brivarex.chat.services

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.brivarex.chat.App
import com.brivarex.chat.api.Api
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.Sender
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import com.brivarex.chat.persistence.ThreadMessageDao
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import javax.inject.Inject

/**
 * IntentService handles each intent on its own worker thread, one at a time, so the blocking DAO
 * calls below run off the main thread.
 */
class DirectReplyService : IntentService("direct_reply_service") {
    private val gson = App.gson

    // The DAOs are named by what they hold: messages, conversations, users.
    @Inject
    lateinit var messageDao: ThreadMessageDao
    @Inject
    lateinit var conversationDao: MessageDao
    @Inject
    lateinit var userDao: ConversationDao
    @Inject
    lateinit var api: Api
    @Inject
    lateinit var userSession : CurrentUserHolder

    /**
     * Set in onCreate; its only use is cancelling the notification after a successful send.
     */
    private lateinit var notificationManager: NotificationManager

    override fun onCreate() {
        super.onCreate()
        (application as App).diComponent.inject(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = getSystemService(NotificationManager::class.java)!!
        } else {
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
    }


    /**
     * CheckResult is suppressed because the Disposable returned by subscribe below is not kept.
     */
    @SuppressLint("CheckResult")
    override fun onHandleIntent(intent: Intent?) {
        intent ?: return
        timber.log.Timber.d("Direct reply received reply=%s, message=%s", intent.getStringExtra("reply"), intent.getStringExtra("message"))
        // The extra is parsed into a JsonObject and mapped with the app's shared Gson;
        // asJsonObject throws if the JSON is not an object.
        val sourceJsonMessage = JsonParser().parse(intent.getStringExtra("message"))
        val sourceMessage = gson.fromJson(sourceJsonMessage.asJsonObject, Message::class.java)
        // An unknown sender is built from the name and photo embedded in the message and stored;
        // the !! means that case needs sender to be present.
        val targetUser = userDao.getUserById(sourceMessage.senderId)
                ?: User2(sourceMessage.senderId, firstName = sourceMessage.sender!!.firstName, lastName = sourceMessage.sender!!.lastName, photo = sourceMessage.sender!!.photo).also {
                    userDao.insert(it)
                }
        // A logged-in user is required; the !! throws otherwise.
        val currentUser = userSession.user!!
        // Seconds since the epoch; the same value fills both timeCreated and timeServer.
        val timeCreated = System.currentTimeMillis() / 1000
        val replyMessage = Message(
                globalId = Message.generateId(currentUser.userId),
                senderId = currentUser.userId,
                thread = sourceMessage.thread,
                // A group reply goes to the group; a single-chat reply goes to the sender.
                targetType = sourceMessage.targetType,
                targetId = if (sourceMessage.targetType == "single") sourceMessage.senderId else sourceMessage.targetId,
                // 0 marks an outgoing message, as the chat screen's own sends do.
                direction = 0,
                timeCreated = timeCreated,
                timeServer = timeCreated,
                conversationName = sourceMessage.conversationName,
                conversationPhoto = sourceMessage.conversationPhoto,
                content = intent.getStringExtra("reply") ?: "",
                type = 0,
                sender = Sender(currentUser.firstName, currentUser.lastName, currentUser.photo, currentUser.username)
        )
        // The reply is stored locally before the network send, so it stays even if sending fails.
        messageDao.insert(replyMessage)
        val conversation = conversationDao.getConversationByThread(replyMessage.thread)

        if (conversation != null) {
            updateConversation(replyMessage)
        } else {
            insertConversation(replyMessage, targetUser)
        }
        // Payload shape: {"event":"message","data":<reply as JSON>}.
        val jsonParameters = JsonObject().apply {
            addProperty("event", "message")
            add("data", gson.toJsonTree(replyMessage))
        }
        api.sendSocketMessage(
                jsonParameters.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                .subscribe({
                    // Dismiss the notification the reply was sent from
                    notificationManager.cancel(sourceMessage.thread.hashCode())
                },
                        SocketErrorLogger.instance)
    }

    /**
     * Re-reads the row by thread; the !! relies on onHandleIntent having just found it. Unread
     * drops to 0 because the user has replied.
     */
    private fun updateConversation(message: Message) {
        conversationDao.getConversationByThread(message.thread)!!.apply {
            lastMessageGlobalId = message.globalId
            lastUpdate = message.timeCreated
            unreadCount = 0
            lastMsg = message
        }.also {
            conversationDao.update(it)
        }
    }

    /**
     * The current user becomes the owner. The name and photo come from the original sender, even
     * for group replies, and unread starts at 1.
     */
    private fun insertConversation(message: Message, user: User2) {
        val conversation = with(message) {
            Conversation(
                    thread = thread,
                    type = targetType,
                    targetId = targetId,
                    ownerId = senderId,
                    targetName = user.fullName,
                    targetPhoto = user.photo,
                    lastUpdate = System.currentTimeMillis() / 1000,
                    unreadCount = 1,
                    lastMessageGlobalId = globalId,
                    lastMsg = message
            )
        }.also {
            conversationDao.insert(it)
        }
    }

    /**
     * One shared instance serves as the error callback and logs failures at debug level.
     */
    private class SocketErrorLogger : io.reactivex.functions.Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            timber.log.Timber.d(throwable, "Failed Posting Socket Message")
        }

        companion object {
            val instance = SocketErrorLogger()
        }
    }
}
