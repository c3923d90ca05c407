/*
 * Starts the contact-upload service from whichever Context is available. `create` injects through
 * the DI component like the other view models here, but this class declares no injected fields, so
 * `startContactService` works whether or not `create` has run.
 */
package com.brivarex.chat.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.services.ContactService2

/**
 * Starts the background sync of the phone's contacts for the chats tab.
 */
class ContactViewModel : ViewModel(), DIComponent.Factory {

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    /**
     * Starts ContactService2, which uploads the phone's contacts. The fragment's context may be
     * null once it is detached, so the activity is used then.
     */
    fun startContactService(context: Context?, activity: Activity) {
        val starter = context ?: activity
        starter.startService(Intent(starter, ContactService2::class.java))
    }
}
