/*
 * Behaves the same as PackUpdateErrorLogger: logs the throwable through Timber.e with the
 * identical sticker-pack message.
 */
package com.brivarex.chat.fragments

import timber.log.Timber
import io.reactivex.functions.Consumer

internal object PackUpdateErrorLogger2:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        Timber.e(e,"Failed adding or removing sticker pack")
    }
}
