/*
 * Subscription error handler: writes each throwable to Timber's debug log and reports it to
 * Crashlytics without rethrowing.
 */
package com.brivarex.chat.fragments

import com.crashlytics.android.Crashlytics
import timber.log.Timber
import io.reactivex.functions.Consumer

object ErrorLogger2 : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Timber.d(e)
        Crashlytics.logException(e)
    }
}
