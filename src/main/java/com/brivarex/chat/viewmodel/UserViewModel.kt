/*
 * Account-level work for the signed-in user. syncConversations deletes the user's cached contacts,
 * relations, conversations, messages and own row, then clears the session. loadUserSettings
 * fetches server settings and stores them through Settings2. The fetch methods unwrap DataWrapper
 * envelopes, and saveUser upserts a user and sets it as the session user. sendWelcomeMessage
 * builds a message that appears to come from another user and either publishes it on messageEvents
 * or stores it.
 */
package com.brivarex.chat.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.Sender
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.Settings2
import com.brivarex.chat.helpers.logErrorSingle
import com.brivarex.chat.helpers.events.MessageWrapper
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import com.brivarex.chat.persistence.ReceiptDao
import com.brivarex.chat.persistence.ThreadMessageDao
import com.brivarex.chat.services.SocketService
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class UserViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var api: Api

    @Inject lateinit var chatApi: ChatApi

    @Inject lateinit var userDao: ConversationDao
    @Inject
    lateinit var relationDao: ReceiptDao
    @Inject
    lateinit var conversationDao: MessageDao
    @Inject
    lateinit var messageDao: ThreadMessageDao
    /**
     * Shared event stream; sendWelcomeMessage publishes here only while the socket is connected.
     */
    @Inject
    lateinit var messageEvents: PublishProcessor<MessageWrapper>

    @Inject
    lateinit var userSession: CurrentUserHolder

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    // Clears the signed-in user's cached contacts, conversations and messages, then emits 1
    fun syncConversations(context: Context): Flowable<Int> {

        // Runs the deletions once per subscription on the io scheduler and emits a single 1
        // without completing.
        return Flowable.create<Int>({ subscriber ->
            val myUser = userSession.user!!
            val userId = myUser.userId
            val relations = relationDao.getRelationsForUser(userId)
            val allMyUsers = ArrayList<User2>()
            // The flag is written before any deletion, so it stays set even if a later step
            // throws.
            context.getSharedPreferences("myConversation", android.content.Context.MODE_PRIVATE).edit().putBoolean("isFirst", true).apply()
            // Contacts are gathered while the relation rows still exist, because those rows link
            // userId to contact ids; contacts with no stored user are skipped.
            for (relation in relations) {
                val user = userDao.getUserById(relation.contactId)
                user?.let { allMyUsers.add(it) }
            }

            val convos = conversationDao.getConversationsByOwner(userId)

            for (convo in convos) {
                // Blocking is acceptable here because this block runs on the io scheduler.
                val messageList = messageDao.getMessagesForThread(convo.thread).blockingGet()
                // Each conversation's messages are removed by globalId before the conversation row
                // itself.
                messageDao.deleteByGlobalIds(messageList.map { it.globalId }.toTypedArray())
                conversationDao.delete(convo)
            }


            userDao.delete(allMyUsers)
            relationDao.deleteRelations(relations)

            // The own row goes last and the session is cleared, so later reads of userSession.user
            // get null.
            userDao.delete(myUser)
            userSession.user = null


            // Resets the persisted sync flag and removes the stored contacts hash.
            com.orhanobut.hawk.Hawk.put("conversations_synced", false)
            com.orhanobut.hawk.Hawk.delete("contacts_hash")
            subscriber.onNext(1)
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The subscription is not kept, so it is not cancelled when the ViewModel is cleared.
     */
    @SuppressLint("CheckResult")
    fun loadUserSettings() {
        val urs = api.getUserSettings()

        // SettingsMapper throws on null data, and that error is sent to ErrorLogger.
        val apply = urs.subscribeOn(Schedulers.io()).map(SettingsMapper)

        apply.logErrorSingle().subscribe(SettingsSaver, ErrorLogger)

    }

    fun fetchUser(): Single<User2?> {
        val usr = api.getUser()
        // No scheduler here; the caller decides where the request and mapping run.
        return usr.map(UserMapper)
    }

    fun saveUser(user: User2) {
        // Same instance as user, so the caller's object is changed too.
        val savedUser = user
        savedUser.isActive = true
        savedUser.isMine = true


        if (userDao.getUserById(savedUser.userId) != null) {
            userDao.update(savedUser)
        } else {
            userDao.insert(savedUser)
        }

        userSession.user = savedUser
    }

    fun getUserByName(userName: String): User2? {
        return userDao.getUserByUsername(userName)
    }

    fun fetchUserByRefLink(refLink: String): Single<User2?> {
        val usr = api.getUserByRefLink(refLink)
        return usr.map(RefUserMapper)
    }

    fun sendWelcomeMessage(user: User2, welcomeText: String) {
        // Built as if user sent it to the signed-in user: senderId is user, targetId is self, and
        // the thread comes from both ids. Times are seconds, for example 12345678 ms becomes
        // 12345.
        val message = Message(
                globalId = Message.generateId(userSession.user!!.userId),
                content = welcomeText,
                status = 0,
                thread = Message.buildConversationId(userSession.user!!.userId, user.userId),
                meta = null,
                referenceType = "none",
                referenceId = "",
                targetType = "single",
                senderId = user.userId,
                targetId = userSession.user!!.userId,
                type = 0,
                direction = 0,
                timeCreated = (System.currentTimeMillis() / 1000),
                timeReceived = 0L,
                timeServer = (System.currentTimeMillis() / 1000),
                sender = createSenderInfo(user),
                conversationName = user.fullName,
                conversationPhoto = user.photo,
                source = null,
                objects = null
        )

        // When connected, the message goes to messageEvents listeners as a SENT event; otherwise
        // it is only written to messageDao.
        if (SocketService.isConnected()) {
            messageEvents.onNext(MessageWrapper(message, MessageDirection.SENT))
        } else {
            messageDao.insert(message)
        }
    }

    private fun createSenderInfo(user: User2): Sender {
        return Sender(
                firstName = user.firstName,
                lastName = user.lastName,
                photo = user.photo,
                username = user.username
        )
    }

    /**
     * Bulk insert without the isActive or isMine flags that saveUser sets.
     */
    fun saveUsers(users: ArrayList<User2>) {
        userDao.insert(users)
    }

    fun requestVasOtpSms(): Single<JsonObject> {
        return chatApi.vasOtpSms()
    }

    fun fetchPaymentUrl(): Single<JsonObject?> {
        return chatApi.getPaymentUrl().map(PaymentUrlMapper)
    }

    /**
     * Passes data through unchanged, so a null payload reaches the subscriber as null.
     */
    object PaymentUrlMapper : Function<DataWrapper<JsonObject>, JsonObject?> {
        override fun apply(it: DataWrapper<JsonObject>): JsonObject? {
            return it.data
        }
    }

    object UserMapper : Function<DataWrapper<User2>, User2?> {
        override fun apply(it: DataWrapper<User2>): User2? {
            return it.data
        }
    }

    object RefUserMapper : Function<DataWrapper<User2>, User2?> {
        override fun apply(it: DataWrapper<User2>): User2? {
            return it.data
        }
    }

    object SettingsSaver : Consumer<JsonObject> {
        override fun accept(it: JsonObject) {

            val settings = mutableMapOf<String, JsonElement>()
            // Copies every top-level key; for example {"a":1,"b":"x"} becomes two entries for
            // Settings2.
            for (s in it.keySet()) {
                settings[s] = it.get(s)
            }

            Settings2.saveSettings(settings)
        }
    }

    object SettingsMapper : Function<DataWrapper<JsonObject>, JsonObject> {
        override fun apply(it: DataWrapper<JsonObject>): JsonObject {
            return it.data!!
        }
    }

    object ErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            // Errors are logged at debug level only and are not reported further.
            timber.log.Timber.d(it)
        }
    }

}
