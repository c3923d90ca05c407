package com.brivarex.chat.fragments

import android.text.Editable
import android.text.TextWatcher
import io.reactivex.FlowableEmitter

/**
 * Emits the field's text after each edit that changed it; clearing "ab" to "" is emitted, while an
 * edit that leaves the text as it was (e.g. delete in an empty field) emits nothing.
 */
class SearchTextWatcher(private val emitter: FlowableEmitter<String>) : TextWatcher {

    private var lastText: String = ""

    override fun afterTextChanged(s: Editable?) {
        if (s.toString() == lastText) return
        emitter.onNext(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        lastText = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
