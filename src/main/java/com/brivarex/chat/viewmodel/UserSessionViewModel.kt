/*
 * Holds the injected user holder for a screen to read. `create` must run first, or reading
 * `userSession` throws `UninitializedPropertyAccessException`.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import javax.inject.Inject

/**
 * Gives the settings screen the signed-in user.
 */
class UserSessionViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var userSession: CurrentUserHolder

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }
}
