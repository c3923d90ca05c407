/*
 * Sends profile and privacy changes to the API. updateUserData uploads a multipart form and, for
 * each response, stores the returned user as active and owned. It also makes that user the session
 * user and returns the stream through the ioMainFlowable helper. updateSettings turns four values
 * into a JSON body and returns the request as a Completable. create must run first to fill the
 * injected fields.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.ioMainFlowable
import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.functions.Function
import javax.inject.Inject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SettingsViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var api: Api

    @Inject
    lateinit var userDao: ConversationDao

    @Inject
    lateinit var userSession: CurrentUserHolder

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    /**
     * part is an optional file part, and map supplies the named text parts of the same request.
     */
    fun updateUserData(part: MultipartBody.Part?, map: HashMap<String, RequestBody>): Flowable<User2> {
        val userSaver = Function<DataWrapper<User2>, User2> {

            // Null data throws here, inside map, and reaches the subscriber as an error.
            val savedUser = it.data!!
            savedUser.isActive = true
            savedUser.isMine = true

            // Same upsert as elsewhere: update when the userId is already stored, otherwise
            // insert.
            if (userDao.getUserById(savedUser.userId) != null) {
                userDao.update(savedUser)
            } else {
                userDao.insert(savedUser)
            }

            userSession.user = savedUser

            savedUser
        }
        // Saving lives inside map, so no DAO write happens until the returned Flowable is
        // subscribed.
        val userFlowable = api.updateUserData(part, map).map(userSaver)
        return userFlowable.ioMainFlowable()
    }

    fun updateSettings(mode: String, myJoinNotification: Boolean, isShareNumber: Boolean, isSearche: Boolean, chatWith: String) : Completable {
        // Example: (false, true, false, "x") gives
        // {"my_join_notif":false,"share_phone":"everybody","search_visibility":false,"chat_with":"x"}.
        val jo = JsonObject()
        jo.addProperty("my_join_notif", myJoinNotification)
        // true sends "everybody"; false sends "my_contacts".
        jo.addProperty("share_phone", if (isShareNumber) "everybody" else "my_contacts")
        jo.addProperty("search_visibility", isSearche)
        jo.addProperty("chat_with", chatWith)
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), jo.toString())
        // Cold Completable; nothing is sent until it is subscribed, and no scheduler is applied
        // here.
        return api.updateUserSettings(requestBody)
    }
}
