/*
 * Subscribes a Single on the IO scheduler and delivers its result or error on the Android main
 * thread; typed Any so one instance serves all types.
 */
package com.brivarex.chat.helpers

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal object IoMainSingleTransformer : SingleTransformer<Any, Any> {
    override fun apply(it: Single<Any>): SingleSource<Any> =
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
