/*
 * Requests verification codes by email, SMS or phone call. Each Api call is converted with
 * ioMainFlowable, so callers get a Flowable of the raw JSON response and no parsing is done here.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.ioMainFlowable
import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.persistence.ConversationDao
import com.google.gson.JsonElement
import io.reactivex.Flowable
import javax.inject.Inject

class VerificationViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var api: Api

    @Inject
    lateinit var userSession: CurrentUserHolder
    @Inject
    lateinit var userDao: ConversationDao


    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun requestEmailVerificationCode(email: String): Flowable<JsonElement> {

        return api.requestEmailCode(email).ioMainFlowable()

    }

    fun requestPhoneVerificationCode(
        phone: String,
        isCall: Boolean,
        isUpdate: Boolean,
        countryCode: String
    ): Flowable<JsonElement> {

        // isCall takes priority: with isCall true the call endpoint is used whatever isUpdate is.
        // With isCall false, isUpdate true picks the update SMS endpoint and false picks the
        // regular SMS endpoint.
        return if (isCall) {

            (api.requestCallCode(phone, countryCode)).ioMainFlowable()

        } else {

            if (isUpdate)
                (api.requestSmsCodeForUpdate(phone, countryCode)).ioMainFlowable()
            else
                (api.requestSmsCode(phone, countryCode)).ioMainFlowable()
        }


    }

}
