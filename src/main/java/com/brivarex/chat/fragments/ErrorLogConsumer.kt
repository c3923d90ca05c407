package com.brivarex.chat.fragments

import e.a.a_2
import io.reactivex.functions.Consumer

internal object ErrorLogConsumer:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        // Passes the error to a_2.a with no message, unlike PackUpdateErrorLogger.
        a_2.a(e)
    }
}
