package com.brivarex.chat.fragments

import timber.log.Timber
import io.reactivex.functions.Consumer

/**
 * Forwards every error to Timber.e with no added message; nothing is rethrown.
 */
internal object LogErrorConsumer:Consumer<Throwable>{
    override fun accept(e1: Throwable) {
        Timber.e(e1)
    }

}
