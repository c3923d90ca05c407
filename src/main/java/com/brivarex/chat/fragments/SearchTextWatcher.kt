package com.brivarex.chat.fragments

import android.text.Editable
import android.text.TextWatcher
import io.reactivex.j_2

class SearchTextWatcher internal constructor(private val emitter:j_2<String>):TextWatcher{
    private var lastText = ""
    override fun afterTextChanged(s: Editable?) {
        // Emits only when the edit changed the text, e.g. replacing "ab" with "ab" emits nothing.
        if(s.toString() != lastText)
            emitter.a(s.toString())
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
        lastText = text.toString()
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
