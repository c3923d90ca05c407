/*
 * Verifies a market purchase with the backend, stores the returned user locally and reports the
 * result through paymentPublisher. verifyPurchase unwraps the response with VerifiedUserMapper and
 * passes it through the ioMainSingle helper. It then hands the user to saveUser, which marks it
 * active and owned, upserts it in userDao and makes it the session user. The status is then chosen
 * from that session user's profileType, and any error becomes PURCHASE_VERIFY_FAILED. create must
 * run before any other call, and subscriptions held in disposables end in onCleared.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.ioMainSingle
import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.MarketProduct
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject

class PaymentViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var chatApi: ChatApi

    @Inject
    lateinit var userDao: ConversationDao

    @Inject
    lateinit var userSession: CurrentUserHolder

    enum class PurchaseStatus {
        PURCHASE_VERIFIED, PURCHASE_VERIFY_FAILED
    }

    private val disposables = CompositeDisposable()
    /**
     * Hot processor: only subscribers attached before a result arrives receive it, and the second
     * element of each Pair is -1 in this class.
     */
    val paymentPublisher = PublishProcessor.create<Pair<PurchaseStatus, Any>>()

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    /**
     * Fills the lateinit fields, so it must run before verifyPurchase, saveUser or fetchProduct
     * touch them.
     */
    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun verifyPurchase(paymentId: String, paymentToken: String) {

        val disposable = (chatApi.verifyMarketInvoice(paymentId, paymentToken).map(VerifiedUserMapper)).ioMainSingle()
                .subscribe(object : Consumer<User2?> {
                    override fun accept(it: User2?) {
                        saveUser(it!!)
                        // Reads the user that saveUser just placed in userSession, so a
                        // profileType of 0 yields PURCHASE_VERIFY_FAILED even though the request
                        // itself succeeded.
                        if (userSession.user!!.profileType != 0)
                            paymentPublisher.onNext(Pair(PurchaseStatus.PURCHASE_VERIFIED, -1))
                        else
                            paymentPublisher.onNext(Pair(PurchaseStatus.PURCHASE_VERIFY_FAILED, -1))
                    }
                }, object : Consumer<Throwable> {
                    // Network and mapping errors are logged and reported with the same failed
                    // status as a profileType of 0.
                    override fun accept(it: Throwable) {
                        timber.log.Timber.e(it)
                        paymentPublisher.onNext(Pair(PurchaseStatus.PURCHASE_VERIFY_FAILED, -1))
                    }
                })

        // Tracked so that onCleared disposes a verification that is still in flight.
        disposable.addTo(disposables)
    }

    fun saveUser(user: User2) {
        // savedUser is the same instance as user, so the caller's object also gets both flags.
        val savedUser = user
        savedUser.isActive = true
        savedUser.isMine = true


        // Upsert: update if a row with this userId exists, otherwise insert; lookup and write are
        // two separate DAO calls.
        if (userDao.getUserById(savedUser.userId) != null) {
            userDao.update(savedUser)
        } else {
            userDao.insert(savedUser)
        }

        userSession.user = savedUser
    }

    /**
     * Cold Single with no scheduler applied here; the caller chooses the threads.
     */
    fun fetchProduct(): Single<MarketProduct> {
        return chatApi.getPaymentUrl().map(ProductMapper)
    }

    object ProductMapper : Function<DataWrapper<JsonObject>, MarketProduct> {
        override fun apply(it: DataWrapper<JsonObject>): MarketProduct {
            return parseProduct(it)
        }

        private fun parseProduct(it: DataWrapper<JsonObject>): MarketProduct {
            // Gson matches the JSON object's field names to MarketProduct's fields.
            return Gson().fromJson(it.data, MarketProduct::class.java)
        }
    }

    object VerifiedUserMapper : Function<DataWrapper<User2>, User2?> {
        override fun apply(it: DataWrapper<User2>): User2? {
            // The data may be null, and it is passed through unchanged.
            return it.data
        }
    }

}
