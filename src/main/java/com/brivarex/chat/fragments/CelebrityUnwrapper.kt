package com.brivarex.chat.fragments

import com.brivarex.chat.entities.DataWrapper
import com.google.gson.i
import io.reactivex.functions.Function

object CelebrityUnwrapper : Function<DataWrapper<i>, i> {

    /**
     * Throws NullPointerException when the wrapper's data is null.
     */
    fun unwrap(celebrity :DataWrapper<i>) = celebrity.data!!

    override fun apply(it: DataWrapper<i>) = unwrap(it)
}
