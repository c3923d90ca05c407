package com.brivarex.chat.fragments

import timber.log.Timber
import io.reactivex.functions.Consumer

internal object StickerLoadErrorLogger:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        // Uses Timber.d, unlike the other loggers here, which call Timber.e.
        Timber.d(e,"Failed loading sticker for pack")
    }
}
