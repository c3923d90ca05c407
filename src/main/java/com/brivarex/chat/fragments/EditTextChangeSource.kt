/*
 * Flowable source that, on each subscription, attaches a SearchTextWatcher to the EditText, which
 * pushes changed text into that subscriber's emitter.
 */
package com.brivarex.chat.fragments

import android.widget.EditText
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class EditTextChangeSource(private val text:EditText):FlowableOnSubscribe<String>{
    override fun subscribe(emitter: FlowableEmitter<String>) {
        text.addTextChangedListener(SearchTextWatcher(emitter))
    }
}
