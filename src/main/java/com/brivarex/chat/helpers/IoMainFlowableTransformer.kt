/*
 * Moves a Flowable's subscription to the IO scheduler and its emissions to the Android main
 * thread; typed Any so one instance serves every element type.
 */
package com.brivarex.chat.helpers

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

internal object IoMainFlowableTransformer : FlowableTransformer<Any, Any> {
    override fun apply(it: Flowable<Any>): Publisher<Any> =
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
