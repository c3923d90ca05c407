/*
 * Logs a failure to load group members at debug level, with nothing shown to the user.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import io.reactivex.functions.Consumer

internal object MembersLoadErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        timber.log.Timber.d(t, "failed loading members into group info fragment")
    }
}
