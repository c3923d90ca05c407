/*
 * Logs failures to save the conversation setting at error level, with no user feedback.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import io.reactivex.functions.Consumer

internal object ToggleMuteErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        timber.log.Timber.e(t)
    }
}
