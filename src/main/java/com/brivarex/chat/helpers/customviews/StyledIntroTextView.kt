/*
 * A TextView built from XML attributes whose initializer calls an empty styling hook.
 */
package com.brivarex.chat.helpers.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class StyledIntroTextView(context: Context, attributeSet: AttributeSet):TextView(context, attributeSet) {

    init {
        applyStyle()
    }

    private fun applyStyle() {
    }
}
