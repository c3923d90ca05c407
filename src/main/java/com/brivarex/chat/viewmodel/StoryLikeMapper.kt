/*
 * Gives the JSON body of a like-change response wrapper to an RxJava map step, null when there is
 * none.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.DataWrapper
import com.google.gson.JsonObject
import io.reactivex.functions.Function

object StoryLikeMapper : Function<DataWrapper<JsonObject>, JsonObject?> {
    override fun apply(t: DataWrapper<JsonObject>): JsonObject? {
        return extractData(t)
    }
    private fun extractData(response: DataWrapper<JsonObject>): JsonObject? = response.data

}
