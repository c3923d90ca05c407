/*
 * Sets each page's alpha, offset and scale from its position relative to the centre. Pages fully
 * off screen are hidden, the page on the left stays at full size, and the page on the right fades
 * and shrinks.
 */
package com.brivarex.chat.helpers.transformers

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * Pages moving left slide out as usual; pages coming in from the right fade in and grow from 75%
 * of their size, as if rising from below.
 */
class DepthPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        when {
            position < -1 -> view.alpha = 0f
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            position <= 1 -> {
                view.alpha = 1 - position
                // Cancels the pager's own scroll, so the incoming page stays in place while it
                // grows.
                view.translationX = pageWidth * -position
                // For example, at position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and the
                // alpha is 0.5.
                val scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position))
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }
            else -> view.alpha = 0f
        }
    }

    companion object {
        private const val MIN_SCALE = 0.75f
    }
}
