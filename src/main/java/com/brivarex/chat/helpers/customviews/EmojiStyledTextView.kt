/*
 * An EmojiTextView built from XML attributes; its initializer calls a styling hook whose body is
 * empty.
 */
package com.brivarex.chat.helpers.customviews

import android.content.Context
import android.util.AttributeSet
import com.vanniktech.emoji.EmojiTextView

class EmojiStyledTextView(context: Context,attributeSet: AttributeSet): EmojiTextView(context, attributeSet) {

    init {
        applyStyle()
    }

    private fun applyStyle(){
    }
}
