/*
 * Draws a filled shape in one colour with text centred over it in white. The builder fixes the
 * shape and an optional size. When no size was set, draw lays the text out from the drawable's
 * bounds instead.
 */
package com.brivarex.chat.helpers.customviews

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.RoundRectShape
import android.graphics.drawable.shapes.Shape

/**
 * A solid shape (rectangle, rounded rectangle or circle) in one colour with a short text, such as
 * a name's initials, centred on it in white.
 */
class TextDrawable private constructor(
    private val text: String,
    color: Int,
    shape: Shape,
    private val width: Int,
    private val height: Int
) : ShapeDrawable(shape) {

    /**
     * White, light sans-serif text, centred on the x coordinate it is drawn at.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }

    init {
        // The shape is filled with the paint that ShapeDrawable owns, so this colour is the
        // background.
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        // The shape is drawn first, so the text sits on top of it.
        super.draw(canvas)
        val r = bounds
        // Translating to the bounds' corner lets the text be placed in local coordinates;
        // restoreToCount undoes the translation so it does not leak to later drawing.
        val count = canvas.save()
        canvas.translate(r.left.toFloat(), r.top.toFloat())
        // A size of -1, the builder's default, means the bounds' size is used.
        val w = if (width < 0) r.width() else width
        val h = if (height < 0) r.height() else height
        // The text is half the shorter side, e.g. 96x64 gives 32px text.
        textPaint.textSize = Math.min(w, h) / 2f
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // far enough to centre the glyphs vertically.
        canvas.drawText(
            text, w / 2f, h / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint
        )
        canvas.restoreToCount(count)
    }

    override fun setAlpha(alpha: Int) {
        // Only the text's alpha changes; the shape keeps its paint's alpha.
        textPaint.alpha = alpha
    }

    /**
     * -1 when unset, which Drawable reads as no intrinsic size, so the drawable takes whatever
     * bounds it is given.
     */
    override fun getIntrinsicWidth() = width

    override fun getIntrinsicHeight() = height

    class Builder {
        private var width = -1
        private var height = -1

        fun width(width: Int) = apply { this.width = width }

        fun height(height: Int) = apply { this.height = height }

        fun buildRect(text: String, color: Int) =
            TextDrawable(text, color, RectShape(), width, height)

        fun buildRoundRect(text: String, color: Int, radius: Int): TextDrawable {
            // Eight values: an x and a y radius for each of the four corners.
            val radii = FloatArray(8) { radius.toFloat() }
            return TextDrawable(text, color, RoundRectShape(radii, null, null), width, height)
        }

        fun buildRound(text: String, color: Int) =
            TextDrawable(text, color, OvalShape(), width, height)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
