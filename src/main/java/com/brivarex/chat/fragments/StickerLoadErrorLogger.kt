package com.brivarex.chat.fragments

import e.a.a_2
import io.reactivex.functions.Consumer

internal object StickerLoadErrorLogger:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        // Uses a_2.b, unlike the other loggers here, which call a_2.a.
        a_2.b(e,"Failed loading sticker for pack")
    }
}
