package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.helpers.HelperUtils
import com.brivarex.chat.persistence.ConversationDao
import com.google.gson.l
import io.reactivex.i_2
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

    fun requestEmailVerificationCode(email: String): i_2<l> {

        // The request is wrapped by HelperUtils.ioMainFlowable, like every request in this class.
        return HelperUtils.ioMainFlowable(api.requestEmailCode(email))

    }

    fun requestPhoneVerificationCode(
        phone: String,
        isCall: Boolean,
        isUpdate: Boolean,
        countryCode: String
    ): i_2<l> {

        // A call request takes precedence, and isUpdate is ignored when isCall is true. isUpdate
        // only picks between the two SMS endpoints.
        return if (isCall) {

            HelperUtils.ioMainFlowable(api.requestCallCode(phone, countryCode))

        } else {

            if (isUpdate)
                HelperUtils.ioMainFlowable(api.requestSmsCodeForUpdate(phone, countryCode))
            else
                HelperUtils.ioMainFlowable(api.requestSmsCode(phone, countryCode))
        }


    }

}
