/*
 * Adds doOnError so any Single error goes to Crashlytics through SingleErrorLogger before reaching
 * the subscriber.
 */
package com.brivarex.chat.helpers

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

internal object LogErrorSingleTransformer : SingleTransformer<Any, Any> {
    override fun apply(it: Single<Any>): SingleSource<Any> =
        it.doOnError(SingleErrorLogger)
}
