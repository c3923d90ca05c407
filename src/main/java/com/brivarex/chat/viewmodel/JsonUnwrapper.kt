/*
 * Returns the JsonObject payload of a DataWrapper and passes null through when there is no data.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.DataWrapper
import io.reactivex.functions.Function

object JsonUnwrapper : Function<DataWrapper<com.google.gson.JsonObject>,com.google.gson.JsonObject?>
{
    override fun apply(wrapper: DataWrapper<com.google.gson.JsonObject>)= wrapper.data
}
