/*
 * Builds a JSON search request from coordinates and a radius, sends it with `chatApi`, and unwraps
 * the list of users found. It also turns a tapped result into an `OPEN_CONVERSATION` navigation
 * event. `create` must run before either method, since both read lateinit fields that the DI
 * component injects.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.geo.GeoFinder
import com.brivarex.chat.helpers.NavigationRequest
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.processors.PublishProcessor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import javax.inject.Inject

/**
 * Finds users near a location for the friend finder map and list.
 */
class LocationViewModel : ViewModel(), DIComponent.Factory {

    @Inject lateinit var chatApi: ChatApi
    @Inject lateinit var userSession: CurrentUserHolder
    @Inject lateinit var navEvents: PublishProcessor<NavigationRequest>

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    /**
     * Asks the server for users within [distance] of the point. The body is a JSON object such as
     * {"lat":35.7,"lng":51.4,"distance":1000}. A response without data gives an empty list.
     */
    fun geoFinder(lat: Double, lng: Double, distance: Int): Single<List<GeoFinder>> {
        // `addProperty` stores the `Double` and `Int` values as JSON numbers, so 35.7 goes out as
        // a number, not a quoted string.
        val json = JsonObject().apply {
            addProperty("lat", lat)
            addProperty("lng", lng)
            addProperty("distance", distance)
        }
        // `toMediaTypeOrNull` returns null only for an unparseable type, and `application/json`
        // parses, so the body carries that content type.
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        return chatApi.geoFinder(body).map(DataExtractor)
    }

    /**
     * Opens a single chat with the found user; needs a signed-in user.
     */
    fun openConversation(geoFinder: GeoFinder) {
        // `userSession.user!!` throws `NullPointerException` when no user is signed in, and it
        // does so before any navigation event is emitted.
        val conversation = Conversation.fromTarget(geoFinder.user, userSession.user!!.userId)
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_CONVERSATION, conversation))
    }

    private object DataExtractor : Function<DataWrapper<List<GeoFinder>>, List<GeoFinder>> {
        override fun apply(t: DataWrapper<List<GeoFinder>>): List<GeoFinder> {
            // Unlike the extractor in `EarnMoneyViewModel`, missing data becomes an empty list, so
            // subscribers see a success with zero results instead of an error.
            return t.data ?: emptyList()
        }
    }
}
