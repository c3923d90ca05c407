package com.brivarex.chat.activities

import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * Error consumer for subscribe() that logs the throwable.
 */
class ErrorLogger: Consumer<Throwable> {
    /**
     * The error stops here. It is logged and never rethrown.
     */
    override fun accept(t: Throwable) {
        Timber.e(t)
    }



}
