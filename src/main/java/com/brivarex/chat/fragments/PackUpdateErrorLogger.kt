/*
 * Consumer that logs any error at error level through Timber with a fixed sticker-pack failure
 * message.
 */
package com.brivarex.chat.fragments

import timber.log.Timber
import io.reactivex.functions.Consumer

internal object PackUpdateErrorLogger:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        Timber.e(e,"Failed adding or removing sticker pack")
    }
}
