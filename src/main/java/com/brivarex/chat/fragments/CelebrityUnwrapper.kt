/*
 * Extracts the JsonArray payload from a DataWrapper, either directly or as an RxJava map function;
 * a null payload throws.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.entities.DataWrapper
import com.google.gson.JsonArray
import io.reactivex.functions.Function

object CelebrityUnwrapper : Function<DataWrapper<JsonArray>, JsonArray> {

    fun unwrap(celebrity :DataWrapper<JsonArray>) = celebrity.data!!

    override fun apply(it: DataWrapper<JsonArray>) = unwrap(it)
}
