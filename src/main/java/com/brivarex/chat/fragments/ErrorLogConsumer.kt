package com.brivarex.chat.fragments

import timber.log.Timber
import io.reactivex.functions.Consumer

internal object ErrorLogConsumer:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        // Logs the error with Timber.e with no message, unlike PackUpdateErrorLogger.
        Timber.e(e)
    }
}
