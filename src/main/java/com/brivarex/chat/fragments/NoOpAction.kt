/*
 * Shared RxJava Action whose run does nothing, for empty callbacks.
 */
package com.brivarex.chat.fragments

import io.reactivex.functions.Action

internal object NoOpAction : Action {
    override fun run() {
        // no-op
    }
}
