/*
 * Error consumer that swallows every throwable, so errors are neither logged nor rethrown.
 */
package com.brivarex.chat.fragments

import io.reactivex.functions.Consumer

internal object NoOpErrorConsumer:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        //errors are ignored
    }
}
