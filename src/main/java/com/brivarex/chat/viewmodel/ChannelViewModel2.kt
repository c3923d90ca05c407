/*
 * Handles editing a channel and loading its stored conversation. Fields are lateinit, so create
 * must inject them before any other call. updateChannel turns the channel fields and an optional
 * photo file into multipart parts and sends them through chatApi. ConversationExtractor then
 * unwraps the response, and a success callback copies the nested channel details onto the
 * conversation and writes it through conversationDao. loadConversation reads a conversation by
 * thread into the conversation field, and goBack pushes a GO_BACK request on navEvents.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.mimeType
import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.persistence.MessageDao
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.processors.PublishProcessor
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ChannelViewModel2 : ViewModel(), DIComponent.Factory {


    lateinit var conversationDao: MessageDao
    lateinit var conversation: Conversation
    lateinit var navEvents: PublishProcessor<NavigationRequest>
    lateinit var chatApi: ChatApi

    override fun create(diComponent: DIComponent) {
        this.apply {
            diComponent.inject(this)
        }
    }


    fun loadConversation(thread: String) {


        // The !! throws NullPointerException when no conversation matches the thread, and the
        // conversation field is left unchanged.
        conversation = conversationDao.getConversationByThread(thread)!!
    }


    fun checkLink(username: String): Completable {

        return chatApi.checkLink(username)
    }


    fun goBack() {

        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
    }


    fun updateChannel(thread:String?,channelName:String,isPublic:Boolean,userName:String,photoPath:String?,channelDesc:String):Single<Conversation>{


        var senderId: RequestBody?
        val body: MultipartBody.Part?
        if (photoPath != null) {
            val file = File(photoPath)
            // The MIME type comes only from the extension, so "avatar.jpg" looks up "jpg". If the
            // result cannot be parsed, toMediaTypeOrNull gives the part a null media type.
            var mimeType = mimeType(file.extension)
            val reqFile = RequestBody.create(mimeType.toMediaTypeOrNull(), file)
            // The part is keyed "photo" and keeps the file's own name. With a null photoPath, body
            // stays null and the request carries no photo part.
            body = MultipartBody.Part.createFormData("photo", file.name, reqFile)

        } else {
            body = null
        }

        // Each field goes as a text/plain part. A null thread is sent as an empty string, "type"
        // is always "free", and isPublic is sent as "true" or "false".
        val partMap = HashMap<String, RequestBody?>()
        senderId = RequestBody.create("text/plain".toMediaTypeOrNull(), thread.orEmpty())
        partMap.put("thread", senderId)
        senderId = RequestBody.create("text/plain".toMediaTypeOrNull(), channelName)
        partMap["name"] = senderId
        senderId = RequestBody.create("text/plain".toMediaTypeOrNull(), "free")
        partMap.put("type", senderId)
        senderId = RequestBody.create("text/plain".toMediaTypeOrNull(), isPublic.toString())
        partMap.put("is_public", senderId)
        senderId = RequestBody.create("text/plain".toMediaTypeOrNull(), userName)
        partMap.put("username", senderId)
        senderId = RequestBody.create("text/plain".toMediaTypeOrNull(), channelDesc)
        partMap.put("description", senderId)

        // If the wrapper's data is null, ConversationExtractor throws, so the Single errors and
        // the success callback never stores anything.
        return chatApi.updateChannel(body, partMap).map(ConversationExtractor).doOnSuccess(object : Consumer<Conversation> {
            override fun accept(conversation: Conversation) {
                // Copy the channel details onto the conversation before storing it
                val channel = conversation.channel
                if (channel != null) {
                    conversation.type = "channel"
                    conversation.targetName = channel.name
                    conversation.accessLevel = channel.accessLevel
                    conversation.description = channel.description
                    conversation.username = channel.username
                    conversation.isPublic = channel.isPublic
                    // targetPhoto changes only when the channel has media. Otherwise it keeps the
                    // value from the response.
                    if (channel.media != null) conversation.targetPhoto = channel.media.path
                }

                // The conversation is stored even when channel is null, with its fields exactly as
                // returned.
                conversationDao.update(conversation)
            }
        })

    }


    object ConversationExtractor : Function<DataWrapper<Conversation>, Conversation> {

        override fun apply(it: DataWrapper<Conversation>): Conversation {


            // The !! turns missing data into an error for the Single instead of a null value.
            return it.data!!
        }


    }
}
