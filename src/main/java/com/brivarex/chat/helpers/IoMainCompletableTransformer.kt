/*
 * Makes a Completable subscribe on the IO scheduler and report completion or error on the Android
 * main thread, as used by ioMainCompletable.
 */
package com.brivarex.chat.helpers

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.CompletableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal object IoMainCompletableTransformer : CompletableTransformer {
    override fun apply(it: Completable): CompletableSource =
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
