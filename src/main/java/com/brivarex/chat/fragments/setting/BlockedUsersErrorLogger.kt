/*
 * Error consumer that writes each failure to the Timber log and does nothing else.
 */
package com.brivarex.chat.fragments.setting

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object BlockedUsersErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.e(t)
    }
}
