package com.brivarex.chat.fragments

import android.widget.EditText
import io.reactivex.j_2
import io.reactivex.k_2

internal class EditTextChangeSource(private val text:EditText):k_2<String>{
    override fun a(emitter: j_2<String>) {
        // Each call adds another watcher to the same EditText; none is removed here.
        text.addTextChangedListener(SearchTextWatcher(emitter))
    }
}
