/*
 * Builds the contact list for the signed-in user. loadContacts reads stored contacts for
 * userSession's user id, treating null as empty. An empty list switches to the API's friend
 * suggestions, and the final list is saved in users. userSession.user must be set, or the !!
 * throws.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class ContactsViewModel3 : ViewModel(), DIComponent.Factory {

    lateinit var userDao: ConversationDao
        public set
    lateinit var api: Api
        public set
    lateinit var userSession: CurrentUserHolder

    var users = mutableListOf<User2>()

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }


    fun loadContacts(): Single<MutableList<User2>> {
        // Fall back to friend suggestions when there are no stored contacts
        return userDao.getContacts(userSession.user!!.userId).map { it.orEmpty().toMutableList() }
            .flatMap(Function<MutableList<User2>, Single<MutableList<User2>>> {
                // Only an empty stored list triggers the network call. A non-empty one is wrapped
                // with Single.just and returned unchanged.
                if (it.isEmpty()) return@Function api.friendSuggestions().map(SuggestionsExtractor) else return@Function Single.just(
                    it
                )
            }).doOnSuccess(object : Consumer<MutableList<User2>> {
                override fun accept(it: MutableList<User2>) {
                    // users is replaced rather than merged, whichever source produced the list.
                    users = it
                }

            })
    }

    object SuggestionsExtractor: io.reactivex.functions.Function<DataWrapper<List<User2>>, MutableList<User2>> {
        override fun apply(it: DataWrapper<List<User2>>): MutableList<User2> {

           // A null data field throws here, which errors the Single before users is assigned.
           return it.data!! as MutableList<User2>
        }

    }


}
