package com.brivarex.chat.fragments

import timber.log.Timber
import io.reactivex.functions.Consumer

/**
 * Error handler for photo loading that logs every throwable with Timber.d.
 */
object PhotosErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Timber.d(e)
    }
}
