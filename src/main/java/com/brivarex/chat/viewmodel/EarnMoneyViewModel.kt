/*
 * Turns screen actions into `NavigationRequest` events on the injected `navEvents` processor, and
 * fetches the task list through `chatApi`. `create` must run first: the lateinit fields stay unset
 * until the DI component injects them, and any method that touches one throws
 * `UninitializedPropertyAccessException` until then.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.Task
import com.brivarex.chat.helpers.NavigationRequest
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor
import javax.inject.Inject

/**
 * Serves the earn-money main screen: its tasks, and the screens it opens.
 */
class EarnMoneyViewModel : ViewModel(), DIComponent.Factory {

    @Inject lateinit var navEvents: PublishProcessor<NavigationRequest>
    @Inject lateinit var userSession: CurrentUserHolder
    @Inject lateinit var chatApi: ChatApi

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun goBack() {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
    }

    /**
     * The current tasks, with the user's points and the period; a response without data fails the
     * Single.
     */
    fun loadMakeMoneyTasks(): Single<Task> {
        // The `NullPointerException` from `DataExtractor`'s `!!` is thrown inside `map`, so RxJava
        // delivers it to subscribers as `onError` rather than crashing.
        return chatApi.getMakeMoneyTaskByCategory().map(DataExtractor)
    }

    /**
     * Opens the leaderboard with the seconds left in the current period.
     */
    fun openEarnMoney(remainingSeconds: Long) {
        // `remainingSeconds` is passed unchanged as the request's extra value; for example, 3600
        // means one hour is left in the period.
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_EARN_MONEY_THE_BEST, remainingSeconds))
    }

    fun startChat() {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_CHAT))
    }

    fun startGroup() {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_GROUP))
    }

    fun startChannel() {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_CHANNEL))
    }

    /**
     * A stateless object, so the one instance serves every call to `loadMakeMoneyTasks`.
     */
    private object DataExtractor : io.reactivex.functions.Function<DataWrapper<Task>, Task> {
        override fun apply(it: DataWrapper<Task>): Task {
            return it.data!!
        }
    }
}
