package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.DataWrapper
import io.reactivex.functions.Function

/**This JsonUnwrapperAlt directive unwraps the desired Json object*/
object JsonUnwrapperAlt : Function<DataWrapper<com.google.gson.JsonObject>,com.google.gson.JsonObject?>
{
    /**
     * Same as JsonUnwrapper; null data is returned as null.
     */
    override fun apply(wrapper: DataWrapper<com.google.gson.JsonObject>)= wrapper.data
}
