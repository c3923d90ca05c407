/*
 * Moves an Observable's subscription to the IO scheduler and its emissions to the Android main
 * thread; typed Any so one instance serves every element type.
 */
package com.brivarex.chat.helpers

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal object IoMainObservableTransformer : ObservableTransformer<Any, Any> {
    override fun apply(it: Observable<Any>): ObservableSource<Any> =
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
