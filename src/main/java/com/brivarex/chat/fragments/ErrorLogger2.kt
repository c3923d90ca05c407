package com.brivarex.chat.fragments

import com.crashlytics.android.Crashlytics
import e.a.a_2
import io.reactivex.functions.Consumer

/**
 * Same handling as ErrorLogger; it is used for the contact-state lookup.
 */
object ErrorLogger2 : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        a_2.b(e)
        Crashlytics.logException(e)
    }
}
