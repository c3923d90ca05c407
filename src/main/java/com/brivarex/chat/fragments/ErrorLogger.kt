package com.brivarex.chat.fragments

import com.crashlytics.android.Crashlytics
import timber.log.Timber
import io.reactivex.functions.Consumer

/**
 * Error handler for subscriptions: logs every throwable with Timber and records a non-fatal in
 * Crashlytics; nothing is rethrown.
 */
object ErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Timber.d(e)
        Crashlytics.logException(e)
    }
}
