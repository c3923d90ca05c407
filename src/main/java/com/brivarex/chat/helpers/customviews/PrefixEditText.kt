/*
 * Draws a prefix taken from the view's tag string in front of the typed text. On the first measure
 * the prefix width is added to the left padding, and each draw paints the prefix at the old
 * padding. The tag must hold a String.
 */
package com.brivarex.chat.helpers.customviews

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class PrefixEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    var mOriginalLeftPadding = -1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        updatePadding()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val label = tag as String
        canvas.drawText(label,mOriginalLeftPadding,getLineBounds(0,null).toFloat(),paint)
    }

    // Shifts the text right by the width of the prefix stored in the tag
    private fun updatePadding(){
        // Runs once because of the -1 sentinel. Prefix widths of 10 and 12 with a compound padding
        // of 16 give a left padding of 38.
        if(mOriginalLeftPadding == -1f){
            var widths = FloatArray((tag as String).length)
            paint.getTextWidths(tag as String?, widths)

            var textWith = 0f
            for (w in widths) {
                textWith += w
            }
            mOriginalLeftPadding = compoundPaddingLeft.toFloat()
            setPadding((textWith + mOriginalLeftPadding).toInt(), paddingTop, paddingRight, paddingBottom)
        }
    }
}
