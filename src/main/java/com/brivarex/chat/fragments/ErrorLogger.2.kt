package com.brivarex.chat.fragments

import e.a.a_2
import io.reactivex.functions.Consumer

/**
 * Error handler for subscriptions that forwards every throwable to a_2.b.
 */
object ErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        a_2.b(e)
    }
}
