/*
 * Drives the member picker for a new group or channel, and creating or updating a group on the
 * server. Contacts load from userDao into a master list and a visible filtered list, and chosen
 * users are collected in selectedUsers. Each change emits a Triple on events (event kind, filtered
 * index, selected index) so a list UI can redraw the affected rows. startGroup and startChannel
 * pass the chosen members on as a navigation request. createGroup and updateGroup send multipart
 * requests, copy the group's fields onto the returned Conversation, and save it through
 * conversationDao.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.mimeType
import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import com.brivarex.chat.App
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MessageDao
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.processors.PublishProcessor
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class GroupViewModel : ViewModel(), DIComponent.Factory {
    enum class UserEvent { USER_SELECTED,USER_UNSELECTED,USERS_LOADED, USER_SEARCHED }

    lateinit var conversationDao: MessageDao
    lateinit var conversation: Conversation
    lateinit var userDao: ConversationDao
    lateinit var navEvents: PublishProcessor<NavigationRequest>
    lateinit var chatApi: ChatApi
    lateinit var userSession: CurrentUserHolder

    val filteredUsers = mutableListOf<User2>()
    private val allUsers2 = mutableListOf<User2>()
    val selectedUsers = mutableListOf<User2>()
    /**
     * The Triple holds the event kind, an index into filteredUsers and an index into
     * selectedUsers.
     */
    val events = PublishProcessor.create<Triple<UserEvent, Int, Int>>()

    /**
     * Fills the lateinit fields, so it must run before any method that reads them.
     */
    override fun create(diComponent: DIComponent) = diComponent.inject(this)

    @SuppressLint("CheckResult")
    fun loadUsers() {

        // Throws if no user is signed in.
        val currentUser = userSession.user!!
        // Each emission is appended to both lists without clearing them first, and a null list
        // adds nothing.
        userDao.getContacts(currentUser.userId).subscribe { userList ->
            filteredUsers.addAll(userList.orEmpty())
            allUsers2.addAll(userList.orEmpty())
            events.onNext(Triple(UserEvent.USERS_LOADED, 0, 0))
        }

    }

    /**
     * filteredIndex picks the user. The user is always appended to the end of selectedUsers.
     * selectedIndex is only forwarded in the event.
     */
    fun selectUser(filteredIndex: Int, selectedIndex: Int) {
        val user = filteredUsers[filteredIndex]
        user.selected = true

        selectedUsers.add(user)
        events.onNext(Triple(UserEvent.USER_SELECTED, filteredIndex, selectedIndex))
    }

    /**
     * selectedIndex picks the user to drop. The user stays in filteredUsers, and filteredIndex is
     * only forwarded in the event.
     */
    fun unselectUser(filteredIndex: Int, selectedIndex: Int) {

        selectedUsers[selectedIndex].selected = false

        selectedUsers.removeAt(selectedIndex)

        events.onNext(Triple(UserEvent.USER_UNSELECTED, filteredIndex, selectedIndex))
    }

    /**
     * Matches are case-insensitive substrings of fullName. Selected users are first left out of
     * the matches and then appended, so each appears once, at the end. With all = [Ann, Bob,
     * Anna], selected = [Anna] and query "an", the result is [Ann, Anna]. An empty query matches
     * every user.
     */
    fun searchUsers(query: String) {
        filteredUsers.clear()

        val tempStr = mutableListOf<User2>()
        allUsers2.forEach {
            if (it.fullName.contains(query, true) && it !in selectedUsers) tempStr.add(it)
        }

        // selected users are always appended to the search result
        filteredUsers.addAll(tempStr + selectedUsers)

        // -1 marks that no single filtered row is meant.
        events.onNext(Triple(UserEvent.USER_SEARCHED, -1, 0))
    }

    /**
     * The ArrayList constructor copies the selection, so later picker changes do not alter the
     * list that was sent.
     */
    fun startGroup() {
        navEvents.onNext(
                NavigationRequest(
                        NavigationRequest.NavEvent.START_GROUP,
                        "members",
                        ArrayList<User2>(selectedUsers)
                )
        )
    }

    fun startChannel() {
        navEvents.onNext(
                NavigationRequest(
                        NavigationRequest.NavEvent.START_CHANNEL,
                        "members",
                        ArrayList<User2>(selectedUsers)
                )
        )
    }

    /**
     * The photo is an optional "photo" part whose MIME type is found from the file extension. The
     * other fields are text/plain parts. members_id is the Gson JSON of the selected ids, for
     * example [12,34].
     */
    fun createGroup(photoPath: String?, groupName: String): Single<Conversation> {

        val photo = if (photoPath != null) {
            val file = File(photoPath)
            val requestBody = RequestBody.create(
                    (mimeType(file.extension)).toMediaTypeOrNull(),
                    file
            )
            MultipartBody.Part.createFormData("photo", file.name, requestBody)
        } else {
            null
        }

        val map = HashMap<String, RequestBody?>()
        map["name"] = RequestBody.create("text/plain".toMediaTypeOrNull(), groupName)
        map["type"] = RequestBody.create("text/plain".toMediaTypeOrNull(), "free")
        map["is_public"] = RequestBody.create("text/plain".toMediaTypeOrNull(), "1")
        map["username"] = RequestBody.create("text/plain".toMediaTypeOrNull(), "")
        map["members_id"] = RequestBody.create(
                "text/plain".toMediaTypeOrNull(),
                App.gson.toJson(selectedUsers.map { it.userId }.toLongArray())
        )

        // If the response has no data, ExtractConversation throws, and the Single ends in an
        // error.
        val observable  = chatApi.createGroup(photo, map).map(ExtractConversation)
        // Runs before subscribers see the value. When a group is attached, its name, access level
        // and media path fill the conversation's display fields, and then the conversation is
        // stored.
        return observable.doOnSuccess(object: Consumer<Conversation>{
            override fun accept(conversation: Conversation) {
                val channel  = conversation.group
                if (channel!= null) {
                    conversation.type = "group"
                    conversation.targetName = channel.name
                    conversation.accessLevel = channel.accessLevel
                    val chanMedia = channel.media
                    if (chanMedia !=null) {
                        conversation.targetPhoto = chanMedia.path
                    }
                }
                conversationDao.insert(conversation)
            }

        })

    }

    /**
     * Builds the same form as createGroup, plus thread (null is sent as an empty string) and
     * without members_id.
     */
    fun updateGroup(thread: String?,photoPath: String?, groupName: String): Single<Conversation> {

        val photo = if (photoPath != null) {
            val file = File(photoPath)
            val requestBody = RequestBody.create(
                    (mimeType(file.extension)).toMediaTypeOrNull(),
                    file
            )
            MultipartBody.Part.createFormData("photo", file.name, requestBody)
        } else {
            null
        }

        val map = HashMap<String, RequestBody?>()
        map["thread"] = RequestBody.create("text/plain".toMediaTypeOrNull(), thread.orEmpty())

        map["name"] = RequestBody.create("text/plain".toMediaTypeOrNull(), groupName)
        map["type"] = RequestBody.create("text/plain".toMediaTypeOrNull(), "free")
        map["is_public"] = RequestBody.create("text/plain".toMediaTypeOrNull(), "1")
        map["username"] = RequestBody.create("text/plain".toMediaTypeOrNull(), "")

        val observable  = chatApi.updateGroup(photo, map).map(ExtractUpdatedConversation)
        return observable.doOnSuccess(object: Consumer<Conversation>{
            override fun accept(conversation: Conversation) {
                val channel  = conversation.group
                if (channel!= null) {
                    conversation.type = "group"
                    conversation.targetName = channel.name
                    conversation.accessLevel = channel.accessLevel
                    val chanMedia = channel.media
                    if (chanMedia !=null) {
                        conversation.targetPhoto = chanMedia.path
                    }
                }
                // Writes over the stored row instead of inserting a new one.
                conversationDao.update(conversation)
            }

        })
    }

    /**
     * Unwraps the response envelope, and throws when data is null.
     */
    object ExtractConversation: Function<DataWrapper<Conversation>, Conversation> {
        override fun apply(t: DataWrapper<Conversation>): Conversation {
           return t.data!!
        }
    }

    object ExtractUpdatedConversation: Function<DataWrapper<Conversation>, Conversation> {
        override fun apply(t: DataWrapper<Conversation>): Conversation {
            return t.data!!
        }
    }


    fun openConversation(conversation: Conversation) {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_CONVERSATION, conversation))
    }

    /**
     * Sets the lateinit conversation from the DAO's direct result, and throws if no conversation
     * has that thread.
     */
    fun loadConversation(thread:String) {
      conversation = conversationDao.getConversationByThread(thread)!!
    }
}
