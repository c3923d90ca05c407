package com.brivarex.chat.viewmodel

import io.reactivex.functions.Consumer

/**Logs an error and forwards it to the [emitter] object*/
class ErrorForwarder(private val emitter: io.reactivex.ae<*>) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
      e.a.a_2.a(error)
        // The emitter receives the same error after the preceding call.
        emitter.a(error)
    }
}
