package com.brivarex.chat.viewmodel

import io.reactivex.functions.Consumer

/**Logs an error and forwards it to the [emitter] object*/
class ErrorForwarder(private val emitter: io.reactivex.SingleEmitter<*>) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
      timber.log.Timber.e(error)
        // The emitter receives the same error after the preceding call.
        emitter.onError(error)
    }
}
