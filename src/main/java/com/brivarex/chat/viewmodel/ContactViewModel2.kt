/*
 * Handles blocking and contact membership for other users by their id. Block state is read and
 * changed only through Api, while adding or removing a contact calls the server first and then
 * updates the local user and relation rows through the DAOs. All dependencies are lateinit and
 * filled by create(diComponent), so create must run before any other method. The contact methods
 * read userSession.user!!, so they need a signed-in user.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import androidx.room.EmptyResultSetException
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.Relation
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.ReceiptDao
import com.google.gson.JsonArray
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor
import javax.inject.Inject

class ContactViewModel2 : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var api: Api
    @Inject
    lateinit var userSession: CurrentUserHolder
    @Inject
    lateinit var userDao: ConversationDao
    @Inject
    lateinit var relationDao: ReceiptDao
    @Inject
    lateinit var socketServiceEvents: PublishProcessor<ChatEvent>

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }


    fun isUserBlocked(userId:Long): Single<Boolean> {

        // Downloads the whole blocked-id list on each call and checks membership locally, with the
        // id converted to Int for the contains check.
        return api.getBlockedUserIDs().map { it.data }.flatMap {

            Single.just(it.contains(userId.toInt()))

        }

    }

    fun blockUser(userId:Long):Completable{

        // The request body is a JSON array holding only this id, so id 42 is sent as "[42]".
        return api.blockUser(JsonArray().apply {
            add(userId)
        }.toString())

    }

    fun unblockUser(userId:Long):Completable{

        return api.unBlockUser(JsonArray().apply {
            add(userId)
        }.toString())

    }

    fun notifyUserEvent(userId:Long ) {
        // Publishes to the shared processor, so only subscribers already attached at this moment
        // receive the event.
        socketServiceEvents.onNext(PresenceEvent(userId = userId))
    }

    fun isInMyContacts(userId: Long):Single<Boolean>{

        // Turns the DAO lookup into a yes/no answer: a found relation row gives true,
        // EmptyResultSetException gives false, and any other error is passed on.
        return Single.create<Boolean> { emitter ->
            relationDao.getRelation(userSession.user!!.userId,userId).subscribe({

                emitter.onSuccess(true)

            },{

                // No relation row means the user is not in the contacts
                if (it is EmptyResultSetException) {

                    emitter.onSuccess(false)

                } else {

                    emitter.onError(it)

                }

            })
        }

    }

    fun addContact(user: User2): Completable {

        // Builds the same bracketed array text by hand, so user id 42 becomes "[42]".
        val userId = String.format("[%d]",
            user.userId
        )

        // The local user and relation rows are written only after the server call completes; if it
        // fails, nothing is stored.
        return api.addToMyContacts(userId).doOnComplete {

            userDao.insert(user)

            val relation = Relation(
                userId = userSession.user!!.userId,
                contactId = user.userId,
                displayPhone = false
            )
            relationDao.insert(relation)


        }

    }

    fun removeContact(userId: Long): Completable {

        // The local relation is removed only after the server call succeeds, which keeps the local
        // state in step with the server.
        return api.removeFromMyContacts(userId)
            .doOnComplete {

                relationDao.deleteRelation(userSession.user!!.userId,userId)

            }

    }

    fun setUserBlocked(user: User2, blocked: Boolean) {

        // Changes only the local copy and database row; the server's block list is not touched
        // here.
        user.isBlocked = blocked

        userDao.update(user)

    }


}
