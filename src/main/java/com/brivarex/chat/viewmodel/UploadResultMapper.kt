/*
 * Passes on the JSON payload of an upload response wrapper for an RxJava map step, or null when
 * the wrapper holds none.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.DataWrapper
import com.google.gson.JsonObject
import io.reactivex.functions.Function

object UploadResultMapper : Function<DataWrapper<JsonObject>, JsonObject?> {
    override fun apply(t: DataWrapper<JsonObject>): JsonObject? {
        return extractData(t)
    }
    private fun extractData(response:DataWrapper<JsonObject>):JsonObject?{
        return response.data
    }

}
