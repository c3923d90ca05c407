// Stand-in for the Pikolo colour picker (com.madrapps.pikolo), which no registry here serves:
// a hue ring; touching it picks the hue at that angle, at full saturation and half lightness.
package com.madrapps.pikolo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.madrapps.pikolo.listeners.OnColorSelectionListener
import kotlin.math.atan2
import kotlin.math.min

class HSLColorPicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var color = Color.RED
    private var listener: OnColorSelectionListener? = null
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val center = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun setColorSelectionListener(listener: OnColorSelectionListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(cx, cy)
        ring.strokeWidth = radius / 4
        ring.shader = SweepGradient(cx, cy, IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }, null)
        canvas.drawCircle(cx, cy, radius - ring.strokeWidth / 2, ring)
        center.color = color
        canvas.drawCircle(cx, cy, radius / 2, center)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            val angle = Math.toDegrees(atan2((event.y - height / 2f).toDouble(), (event.x - width / 2f).toDouble()))
            setColor(Color.HSVToColor(floatArrayOf(((angle + 360) % 360).toFloat(), 1f, 1f)))
            listener?.onColorSelected(color)
            return true
        }
        return super.onTouchEvent(event)
    }
}
