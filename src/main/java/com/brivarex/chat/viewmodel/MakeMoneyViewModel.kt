/*
 * Supplies the "make money" best-users list one page at a time. fetchMakeMoneyList forwards the
 * requested page to chatApi and unwraps the response with DataExtractor. currentList is created
 * empty with the view model, and goBack pushes a GO_BACK request on navEvents.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.BestUsers
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.helpers.NavigationRequest
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor

class MakeMoneyViewModel : ViewModel(), DIComponent.Factory {

    lateinit var navEvents: PublishProcessor<NavigationRequest>
    lateinit var userSession: CurrentUserHolder
    lateinit var chatApi: ChatApi

    val currentList = BestUsers()

    override fun create(diComponent: DIComponent) {
        this.apply {
            diComponent.inject(this)
        }
    }

    fun goBack() {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
    }

    fun fetchMakeMoneyList(page: Int): Single<BestUsers?> {

        // The page number is passed straight through, and no paging position is kept here.
        return chatApi.getMakeMoneyTheBestList(page)
            .map(
                DataExtractor
            )
    }


    object DataExtractor : io.reactivex.functions.Function<DataWrapper<BestUsers>, BestUsers?> {
        override fun apply(it: DataWrapper<BestUsers>): BestUsers? {

            // Returns data as-is without a null check, unlike the other extractors here.
            return it.data
        }

    }

}
