/*
 * Sends a profile update made of names, bio and an optional local image through the injected Api.
 * On success it stores the returned user both in the DAO and as the session's current user, then
 * emits it. Dependencies arrive through create, which must run before submitData.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.mimeType
import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import io.reactivex.functions.Function
import io.reactivex.Flowable
import java.io.File
import javax.inject.Inject
import com.brivarex.chat.helpers.ioMainFlowable
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileEditViewModel : ViewModel(), DIComponent.Factory {
    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    @Inject
    lateinit var api: Api

    @Inject
    lateinit var userSession: CurrentUserHolder

    @Inject
    lateinit var userDao: ConversationDao

    fun submitData(firstName:String,lastName:String,bio:String,imagePath:String?): Flowable<User2> {
        var mFile: File? = null
        if (imagePath!=null){
            // Take the part of the path after the "file://" scheme
            val pathWithoutPrefix = imagePath.substring(imagePath.indexOf("file://") + 7)
            mFile = File(pathWithoutPrefix)
        }

        var body: MultipartBody.Part? = null
        // The photo part is built only for a file that exists; otherwise body stays null when
        // handed to updateUserData.
        if (mFile != null) {
            if (mFile.exists()) {
                val mimeType = mimeType(mFile.extension)
                val requestFile = RequestBody.create(mimeType.toMediaTypeOrNull(), mFile)
                body = MultipartBody.Part.createFormData("photo", mFile.name, requestFile)
            }
        }
        // Each text field goes out as a text/plain part keyed by its form name, even when the
        // value is empty.
        val requestMap = HashMap<String, RequestBody>()
        requestMap["first_name"] = RequestBody.create("text/plain".toMediaTypeOrNull(), firstName)
        requestMap["last_name"] = RequestBody.create("text/plain".toMediaTypeOrNull(), lastName)
        requestMap["bio"] = RequestBody.create("text/plain".toMediaTypeOrNull(), bio)

        // The user is marked active and as the own user, inserted into the DAO and set on the
        // session before being emitted. A response without data throws inside the stream.
        return api.updateUserData(body,requestMap).map(Function<DataWrapper<User2>,User2>{
            val user = it.data!!.apply {
                isActive=true
                isMine=true
                userDao.insert(this)
                userSession.user=this
            }
            user
        }).ioMainFlowable()

    }

}
