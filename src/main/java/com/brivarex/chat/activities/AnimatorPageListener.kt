/*
 * Ties a pager's scrolling to a ValueAnimator, so that swiping between pages seeks the animation
 * forward or backward.
 */
package com.brivarex.chat.activities

import android.animation.ValueAnimator

import androidx.viewpager.widget.ViewPager

internal class AnimatorPageListener(
    private val animator: ValueAnimator

) :
    ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (positionOffset != 0f) {
            // The swipe position is scaled over four pages and 5,000 ms. For example, position 1
            // with offset 0.5 seeks to 1.5 / 4 * 5000 = 1875 ms.
            animator.currentPlayTime = ((position + positionOffset) / 4 * 5_000).toLong()
        }
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }


}
