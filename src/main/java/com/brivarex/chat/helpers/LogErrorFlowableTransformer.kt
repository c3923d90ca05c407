/*
 * Adds doOnError so any Flowable error goes to Crashlytics through FlowableErrorLogger before
 * reaching the subscriber.
 */
package com.brivarex.chat.helpers

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import org.reactivestreams.Publisher

internal object LogErrorFlowableTransformer : FlowableTransformer<Any, Any> {
    override fun apply(it: Flowable<Any>): Publisher<Any> =
            it.doOnError(FlowableErrorLogger)
}
