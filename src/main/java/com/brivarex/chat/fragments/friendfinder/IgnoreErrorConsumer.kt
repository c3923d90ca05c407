/*
 * Error handler that discards every throwable; used for the delayed permission check.
 */
package com.brivarex.chat.fragments.friendfinder

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }

}
