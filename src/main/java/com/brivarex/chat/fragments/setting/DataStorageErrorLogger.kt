/*
 * Error consumer that logs each failure to Timber and also reports it to Crashlytics.
 */
package com.brivarex.chat.fragments.setting

import com.crashlytics.android.Crashlytics
import io.reactivex.functions.Consumer
import timber.log.Timber

internal object DataStorageErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.e(t)
        Crashlytics.logException(t)
    }
}
