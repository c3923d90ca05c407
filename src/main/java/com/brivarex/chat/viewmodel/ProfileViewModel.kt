/*
 * Updates the user's profile and keeps the local copies in step with the server. updateUserData
 * sends the multipart edit and marks the returned user as active and as the current user's own. It
 * inserts or updates that user in userDao and sets it on userSession. Both methods pass their API
 * streams through ioMainFlowable.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.ioMainFlowable
import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import io.reactivex.Flowable
import java.util.HashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileViewModel : ViewModel(), DIComponent.Factory {


    lateinit var api: Api
    lateinit var userSession: CurrentUserHolder
    lateinit var userDao: ConversationDao

    override fun create(diComponent: DIComponent) {
        this.apply {
            diComponent.inject(this)
        }
    }

    fun updateUserData(part: MultipartBody.Part?, map: HashMap<String, RequestBody>): Flowable<User2> {
        return (api.updateUserData(part, map).map { dataWrapper ->
            var user = dataWrapper.data!!
            // The flags are set before storing, so the saved row and the session user both carry
            // them.
            user.isActive = true
            user.isMine = true

            // Update the stored user if it exists, otherwise insert it
            val existingUser = userDao.getUserById(user.userId)
            // Whether a row exists for the userId decides between update and insert.
            if (existingUser != null) {
                userDao.update(user)
            } else {
                userDao.insert(user)
            }

            // The session is updated only after the store succeeds. If a DAO call throws, the
            // Flowable errors and the session keeps the old user.
            userSession.user = user

            return@map user
        }).ioMainFlowable()
    }


    fun checkUsername(username:String): Flowable<com.google.gson.JsonObject> {


        // Returns the server's JSON reply unparsed, so the caller must read the availability
        // result from it.
        return api.usernameCheck(username).ioMainFlowable()
    }
}
