package com.brivarex.chat.helpers.customviews

import com.brivarex.chat.helpers.screenSize
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView

class PanableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {
    private var panX = 0f
    /**
     * panY is fixed once in init. Only panX can change later, through setPanX, which redraws.
     */
    private val panY: Float

    fun getPanX(): Float {
        return panX
    }

    fun setPanX(panX:Float){
        this.panX = panX
        invalidate()
    }

    /**
     * Translation runs before the scale, so panX and panY are in unscaled pixels while the image
     * is drawn at 1.5 times size.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.save()

        // Translate the canvas to the desired position
        canvas.translate(panX, panY)

        // Scale the canvas to zoom in the image
        canvas.scale(1.5f, 1.5f)

        // Draw the image on the canvas
        super.onDraw(canvas)

        // Restore the canvas to its original state
        canvas.restore()
    }

    // Initial pan offset is a sixth of the screen size
    init {
        // Integer division runs before the conversion, so a width of 1000 gives 166, not 166.67.
        // panY divides as a float.
        panX = (screenSize(context).width / 6).toFloat()
        panY = screenSize(context).height / 6f
    }
}
