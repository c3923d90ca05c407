package com.brivarex.chat.fragments

import com.crashlytics.android.Crashlytics
import e.a.a_2
import io.reactivex.functions.Consumer

/**
 * Passes the error to a_2.b and records a non-fatal in Crashlytics; nothing is rethrown.
 */
object ErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        a_2.b(e)
        Crashlytics.logException(e)
    }

}
