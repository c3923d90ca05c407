/*
 * Rx error callback for Singles that sends each Throwable it receives to Crashlytics as a
 * non-fatal exception.
 */
package com.brivarex.chat.helpers

import com.crashlytics.android.Crashlytics
import io.reactivex.functions.Consumer

internal object SingleErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Crashlytics.logException(t)
    }
}
