/*
 * Logs a failed media message load at debug level with Timber and otherwise swallows the error.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import io.reactivex.functions.Consumer

internal object MediaLoadErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable?) {
        timber.log.Timber.d(it, "failed loading message into MediaFragment")
    }
}
