// Stand-in for material-code-input (com.raycoarana.codeinputview), which no registry here serves:
// a digit field that tells its listeners once codeLength digits are typed.
package com.raycoarana.codeinputview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class CodeInputView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    var codeLength = 6
        set(value) {
            field = value
            filters = arrayOf(InputFilter.LengthFilter(value))
        }

    private val listeners = mutableListOf<OnCodeCompleteListener>()

    val code: CharSequence
        get() = text?.toString() ?: ""

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        codeLength = codeLength
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == codeLength) listeners.forEach { it.onCompleted(s.toString()) }
            }
        })
    }

    fun addOnCompleteListener(listener: OnCodeCompleteListener) {
        listeners.add(listener)
    }

    fun setEditable(editable: Boolean) {
        isEnabled = editable
    }
}
