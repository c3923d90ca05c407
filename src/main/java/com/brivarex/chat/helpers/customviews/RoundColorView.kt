/*
 * Paints a filled circle in a settable color, which is blue by default.
 */
package com.brivarex.chat.helpers.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class RoundColorView : View{

    constructor(context: Context?,attrset: AttributeSet?):super(context, attrset)

    var paint = Paint().apply {
        color = Color.BLUE
    }

    /**
     * Updates the paint and calls postInvalidate, which also works off the main thread.
     */
    var color:Int = Color.BLUE
    set(value) {
        field = value
        paint.color = value
        postInvalidate()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is half the measured height minus the bottom padding: 40 px with 4 px padding
        // gives 16.
        canvas.drawCircle((measuredHeight/2).toFloat(),
            (measuredWidth/2).toFloat(),
            (measuredHeight/2 - paddingBottom).toFloat(),
           paint)
    }

}
