// Stand-in for the ProgressCircula view (com.hmomeni.progresscircula), which no registry here serves:
// a circular progress ring, 0..100, or a turning arc while indeterminate.
package com.hmomeni.progresscircula

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class ProgressCircula @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var progress: Int = 0
        set(value) {
            field = value.coerceIn(0, 100)
            invalidate()
        }

    var isIndeterminate: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    private var startAngle = 0f
    private val bounds = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 4 * resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = paint.strokeWidth
        bounds.set(inset, inset, width - inset, height - inset)
        if (isIndeterminate) {
            canvas.drawArc(bounds, startAngle, 90f, false, paint)
            startAngle = (startAngle + 8f) % 360f
            postInvalidateOnAnimation()
        } else {
            canvas.drawArc(bounds, -90f, progress * 3.6f, false, paint)
        }
    }
}
