// Stand-in for ChipsLayoutManager (com.beloo.widget.chipslayoutmanager), which no registry here serves:
// lays the items out left to right and wraps them into rows, like chips.
package com.beloo.widget.chipslayoutmanager

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

class ChipsLayoutManager private constructor(val orientation: Int) : RecyclerView.LayoutManager() {

    class Builder internal constructor() {
        private var orientation = HORIZONTAL

        fun setOrientation(orientation: Int): Builder {
            this.orientation = orientation
            return this
        }

        fun build() = ChipsLayoutManager(orientation)
    }

    companion object {
        const val HORIZONTAL = 1
        const val VERTICAL = 2

        @JvmStatic
        fun newBuilder(context: Context?) = Builder()
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT
    )

    // A wrap_content RecyclerView takes its size from the chips laid out while it measures.
    override fun isAutoMeasureEnabled() = true

    /**
     * Every item is placed in rows from left to right whatever orientation holds, and all items
     * are laid out at once with no scrolling; the library's VERTICAL orientation puts chips in
     * columns, and its manager scrolls.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        var left = paddingLeft
        var top = paddingTop
        var rowHeight = 0
        for (position in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            // The chip's room takes in its margins, which layoutDecoratedWithMargins takes off again.
            val margins = view.layoutParams as RecyclerView.LayoutParams
            val w = getDecoratedMeasuredWidth(view) + margins.leftMargin + margins.rightMargin
            val h = getDecoratedMeasuredHeight(view) + margins.topMargin + margins.bottomMargin
            if (left + w > width - paddingRight && left > paddingLeft) {
                left = paddingLeft
                top += rowHeight
                rowHeight = 0
            }
            layoutDecoratedWithMargins(view, left, top, left + w, top + h)
            left += w
            rowHeight = maxOf(rowHeight, h)
        }
    }
}
