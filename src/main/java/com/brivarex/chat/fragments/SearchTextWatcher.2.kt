package com.brivarex.chat.fragments

import android.text.Editable
import android.text.TextWatcher
import io.reactivex.FlowableEmitter

class SearchTextWatcher(private val emitter: FlowableEmitter<String>) : TextWatcher {

    private var lastText: String = ""

    // Skips emitting only when the text is unchanged and empty.
    override fun afterTextChanged(s: Editable?) {
        // Example: pressing delete in an empty field leaves "" before and after, so nothing is
        // emitted; clearing "ab" to "" is emitted.
        if (s.toString() == lastText && s!!.length == 0) return
        emitter.onNext(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        lastText = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
