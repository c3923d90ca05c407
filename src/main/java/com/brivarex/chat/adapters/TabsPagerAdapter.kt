/*
 * Builds each tab page as a RecyclerView inside a RelativeLayout, using a list adapter supplied by
 * the factory. Adapters are cached by position, so when the pager destroys and recreates a page,
 * the new RecyclerView gets the same adapter and data. Tab count and titles depend on the build
 * flavor. "stars" has three tabs with star players in the middle, and any other flavor has two.
 */
package com.brivarex.chat.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.PagerAdapter
import com.brivarex.chat.BuildConfig
import com.brivarex.chat.R

class TabsPagerAdapter(private val context: Context,
                       private val rclAdapterFactory: AdapterFactory) : PagerAdapter() {

    /**
     * Kept for the life of this pager adapter. destroyItem removes only the page view, never an
     * entry here.
     */
    private val adapters: MutableMap<Int, RecyclerView.Adapter<out RecyclerView.ViewHolder>> = LinkedHashMap()

    /**
     * Called at most once per position, the first time that page is instantiated.
     */
    interface AdapterFactory {
        fun createAdapter(position: Int): RecyclerView.Adapter<out RecyclerView.ViewHolder>
    }


    @SuppressLint("ResourceType")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = RelativeLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        if (!adapters.containsKey(position)) {
            val adapter = rclAdapterFactory.createAdapter(position)
            adapters.put(position,adapter)
        }

        // Change animations are turned off, so rows are not cross-faded when an item is updated in
        // place.
        val listView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = adapters[position]
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
           (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        layout.addView(listView)
        container.addView(layout)
        return layout
    }

    /**
     * instantiateItem returns the page view itself as the key, so an equality check is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) = container.removeView(`object` as View)

    /**
     * The count must match the positions getPageTitle handles, or a title request throws.
     */
    override fun getCount(): Int {
        return if (BuildConfig.FLAVOR == "stars")
            3
        else
            2
    }

    override fun getPageTitle(position: Int): CharSequence {
        if (BuildConfig.FLAVOR == "stars") {
            when (position) {
                0 -> return context.getString(R.string.recent)
                1 -> return context.getString(R.string.star_players)
                2 -> return context.getString(R.string.groups)
            }
        } else {
            when (position) {
                0 -> return context.getString(R.string.recent)
                1 -> return context.getString(R.string.groups)
            }
        }

        // Reached for a position outside the flavor's tabs, for example 2 when the flavor is not
        // "stars".
        throw RuntimeException("Invalid position!")
    }
}
