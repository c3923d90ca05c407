package com.brivarex.chat.fragments

import e.a.a_2
import io.reactivex.functions.Consumer

internal object PackUpdateErrorLogger2:Consumer<Throwable>{
    override fun accept(e: Throwable) {
        // Same message as PackUpdateErrorLogger, so their log lines look the same.
        a_2.a(e,"Failed adding or removing sticker pack")
    }
}
