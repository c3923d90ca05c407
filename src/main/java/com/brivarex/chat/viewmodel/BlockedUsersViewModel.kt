/*
 * Exposes two API calls for the blocked-users screen. One fetches the blocked list and unwraps it
 * from its response envelope. The other unblocks one user by id. create must inject api before
 * either call is made.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.NavigationRequest
import com.google.gson.JsonArray
import io.reactivex.Completable
import io.reactivex.Single
import javax.inject.Inject

class BlockedUsersViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var api: Api

    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }


    fun fetchBlockedUsers(): Single<List<User2>>
    {
        return api.getBlockedUsers()  .map { it.data }
    }

    fun unblockUser(id:Long): Completable
    {
        // The API expects the user ids as a JSON array
        val array = JsonArray()
        // For id 42, the body sent is the string [42].
        array.add(id)

        return api.unBlockUser(array.toString())
    }
}
