/*
 * setViewPager listens to the pager and builds one equal-width TextView tab per adapter page in a
 * horizontal LinearLayout. Pager scrolling stores the current page and its offset and redraws, and
 * onDraw slides the indicator from the current tab toward the next by that offset. Selecting a
 * page recolours the tabs: the selected one in the indicator colour, the rest grey.
 * notifyDataSetChanged must be called again when the adapter's pages change.
 */
package com.brivarex.chat.helpers.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * A row of tabs, one per page of a ViewPager, titled with the adapter's page titles. Tapping a
 * tab shows its page; an indicator under the tabs follows the pager as it scrolls.
 */
class PagerSlidingTabStrip @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    private val tabsContainer = LinearLayout(context)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2196F3") }
    private val indicatorHeight = dp(3)
    private var pager: ViewPager? = null
    private var currentPosition = 0
    private var currentOffset = 0f

    init {
        // Fills the viewport, so the weighted tabs stretch across the full width when they fit.
        isFillViewport = true
        // Makes sure onDraw runs, since the indicator is drawn there.
        setWillNotDraw(false)
        tabsContainer.orientation = LinearLayout.HORIZONTAL
        addView(tabsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(pager: ViewPager) {
        this.pager = pager
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentPosition = position
                currentOffset = positionOffset
                invalidate()
            }

            override fun onPageSelected(position: Int) {
                updateTabStyles(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Builds the tabs now, for the adapter the pager holds at this call.
        notifyDataSetChanged()
    }

    fun notifyDataSetChanged() {
        val pager = pager ?: return
        // A pager without an adapter leaves the current tabs as they are.
        val adapter = pager.adapter ?: return
        tabsContainer.removeAllViews()
        for (i in 0 until adapter.count) {
            val tab = TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                setPadding(dp(16), 0, dp(16), 0)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                isAllCaps = true
                // Each tab keeps its own index, so a tap selects that page, and the pager's
                // onPageSelected then recolours the tabs.
                setOnClickListener { pager.currentItem = i }
            }
            // Width 0 with weight 1 shares the width equally: four tabs on a 1080 px strip get 270
            // px each.
            tabsContainer.addView(tab, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // Places the indicator on the pager's current page before any scroll is reported.
        currentPosition = pager.currentItem
        updateTabStyles(currentPosition)
    }

    private fun updateTabStyles(selected: Int) {
        for (i in 0 until tabsContainer.childCount) {
            (tabsContainer.getChildAt(i) as TextView).setTextColor(
                if (i == selected) indicatorPaint.color else Color.GRAY
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // No tab at the current position, such as with no pages, means nothing is drawn.
        val tab = tabsContainer.getChildAt(currentPosition) ?: return
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        val next = tabsContainer.getChildAt(currentPosition + 1)
        // Between tab 0 (0 to 200) and tab 1 (200 to 400), an offset of 0.5 gives left 100 and
        // right 300.
        if (currentOffset > 0f && next != null) {
            left += (next.left - left) * currentOffset
            right += (next.right - right) * currentOffset
        }
        // A bar indicatorHeight tall along the bottom edge.
        canvas.drawRect(left, (height - indicatorHeight).toFloat(), right, height.toFloat(), indicatorPaint)
    }

    private fun dp(value: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
