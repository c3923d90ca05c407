/*
 * Creates channels through ChatApi and opens conversations by emitting navigation requests.
 * createChannel builds a multipart request from an optional photo file and several text fields. It
 * unwraps the returned Conversation, copies the channel details onto it and stores it through the
 * injected MessageDao before the Single emits. Injection happens in create(diComponent), which
 * must run first.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.App
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.mimeType
import com.brivarex.chat.persistence.MessageDao
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import javax.inject.Inject

class ChannelViewModel : ViewModel(),DIComponent.Factory
{
    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }
    @Inject lateinit var  chatApi: ChatApi
    @Inject lateinit var  navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>
    @Inject lateinit var  conversationDao: MessageDao

    fun checkChannelLink(username:String)=chatApi.checkLink(username)
    fun createChannel(channelName:String, channelDesc:String, photoPath:String?, isPublic:Boolean, channelLink:String, users:ArrayList<User2>):io.reactivex.Single<Conversation>
    {
        var photo:MultipartBody.Part?=null
        // The photo part is sent only for a non-null, non-empty path; otherwise a null part is
        // passed.
        if (photoPath != null&&photoPath!="") {
            val file = File(photoPath)

            // The content type comes from the file extension via mimeType.
            val body = RequestBody.create(mimeType(file.extension).toMediaTypeOrNull(), file)
            photo = MultipartBody.Part.createFormData("photo", file.name, body)
        }
        val hash= HashMap<String, RequestBody?>()
        hash["name"] = RequestBody.create("text/plain".toMediaTypeOrNull(), channelName)
        hash["description"] = RequestBody.create("text/plain".toMediaTypeOrNull(), channelDesc)
        // The flag is sent as the text "1" or "0".
        hash["is_public"] = RequestBody.create("text/plain".toMediaTypeOrNull(), if(isPublic) "1" else "0")
        hash["type"] = RequestBody.create("text/plain".toMediaTypeOrNull(), "free")
        hash["username"] = RequestBody.create("text/plain".toMediaTypeOrNull(), channelLink)
        // Member ids go as a JSON array of longs, so users with ids 5 and 9 give [5,9].
        hash["members_id"] = RequestBody.create("text/plain".toMediaTypeOrNull(), App.gson.toJson(users.map { it.userId }.toLongArray()))

    // A response without data throws in map and fails the Single. doOnSuccess stores the
    // conversation before subscribers receive it.
    return    chatApi.createChannel(photo,hash).map { it.data!! }.doOnSuccess {
        // Channel details are copied onto the conversation before it is stored, isPublic
        // included. Without a channel the conversation is stored as received.
        it.channel?.run {
            it.type="channel"
            it.targetName=name
            it.accessLevel=accessLevel
            it.description=description
            it.username=username
            it.isPublic=this.isPublic
            media?.run { it.targetPhoto=path }

        }
        // If this conversation is already stored, the stored row is kept and this copy is dropped.
        conversationDao.insertOrIgnore(it)
    }


    }


    // Pushes the request onto the shared navEvents processor; only subscribers present at that
    // moment receive it.
    fun openConversation(conversation: Conversation)=navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_CONVERSATION,conversation))










}
