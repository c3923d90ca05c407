package com.brivarex.chat.fragments

import e.a.a_2
import io.reactivex.functions.Consumer

internal object PackUpdateErrorLogger:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        // One fixed message covers both add and remove failures alike.
        a_2.a(e,"Failed adding or removing sticker pack")
    }
}
