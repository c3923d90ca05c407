/*
 * Reduces a response wrapper of JSON objects to their "path" strings, in list order, for an RxJava
 * map step.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.DataWrapper
import com.google.gson.JsonObject
import io.reactivex.functions.Function

object PhotoPathsMapper : Function<DataWrapper<List<JsonObject>>, List<String>> {
    override fun apply(t: DataWrapper<List<JsonObject>>): List<String> {
        return extractPhotoPaths(t)
    }

    /**
     * Throws if data is null or if any object has no "path" member.
     */
    private fun extractPhotoPaths(response: DataWrapper<List<JsonObject>>): List<String> =
        response.data!!.map { it.get("path").asString }

}
