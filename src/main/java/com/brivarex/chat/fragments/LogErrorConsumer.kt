package com.brivarex.chat.fragments

import e.a.a_2
import io.reactivex.functions.Consumer

/**
 * Forwards every error to a_2.a with no added message; nothing is rethrown.
 */
internal object LogErrorConsumer:Consumer<Throwable>{
    override fun accept(e1: Throwable) {
        a_2.a(e1)
    }

}
