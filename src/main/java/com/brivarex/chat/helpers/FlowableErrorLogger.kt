/*
 * Rx error callback that sends each Throwable it receives to Crashlytics as a non-fatal exception.
 */
package com.brivarex.chat.helpers

import com.crashlytics.android.Crashlytics
import io.reactivex.functions.Consumer

internal object FlowableErrorLogger : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        Crashlytics.logException(it)
    }
}
