/*
 * Drives phone, email and Google sign-in through the injected Api. Code requests return the api
 * stream wrapped by ioMainFlowable. Each verification maps its response through saveToDatabase,
 * which stores the user locally and makes it the session user. The injected fields are filled by
 * create(diComponent), so it has to run before any other method.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.persistence.ConversationDao
import javax.inject.Inject

class AuthViewModel : ViewModel() , DIComponent.Factory
{
    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }
    @Inject lateinit var  api: Api
    @Inject lateinit var  userSession: CurrentUserHolder
    @Inject lateinit var userDao: ConversationDao

    // isVerify picks the endpoint: false calls verifySmsCode and true calls
    // verifySmsCodeForUpdate. Either response is then saved and becomes the session user.
    fun verifySmsCode(phone:String,code:String,isVerify: Boolean)= (if (!isVerify) api.verifySmsCode(phone, code) else api.verifySmsCodeForUpdate(phone,code)).ioMainFlowable().map {
        saveToDatabase(it)
    }
    fun verifyEmailCode(email:String,code:String)= api.verifyEmailCode(email, code).ioMainFlowable().map {
        saveToDatabase(it)
    }
    fun verifyGoogleToken(code:String)= api.verifyGoogleToken(code).map {
        saveToDatabase(it)
    }

    /** Marks the received user as active and own, stores it and makes it the session user. */
    private fun saveToDatabase(wrapper: DataWrapper<User2>) : User2?
    {
        // A response without data throws here, and the enclosing map turns that into an error on
        // the stream.
        val user=wrapper.data!!
        user.isActive=true
        user.isMine=true

        // If a user is already stored under the same userId it is updated; when the lookup returns
        // null the user is inserted.
        userDao.getUserById(user.userId)?.run {
            userDao.update(user)
        } ?: userDao.insert(user)
        updateSession(user)
        // Returns the same user object that was just flagged and stored.
        return wrapper.data
    }

    // isCall true requests a call code; false requests an SMS code.
    fun requestCode(phone:String, isCall:Boolean,countryCode: String)=
        if (isCall)
            api.requestCallCode(phone, countryCode).ioMainFlowable()
        else
            api.requestSmsCode(phone, countryCode).ioMainFlowable()


    fun requestEmailCode(email:String)=api.requestEmailCode(email).ioMainFlowable()

    fun updateSession(us: User2)
    {
        userSession.user = us
    }

}
