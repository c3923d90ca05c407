/*
 * Logs a failed voice message load at debug level with Timber and otherwise swallows the error.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import io.reactivex.functions.Consumer

internal object VoiceLoadErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable?) {
        timber.log.Timber.d(it,"failed loading message into VoiceFragment")
    }
}
