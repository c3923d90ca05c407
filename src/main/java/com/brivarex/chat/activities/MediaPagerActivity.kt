/*
 * Shows a list of Message items from the intent as swipeable full-screen pages, with a one-based
 * "current / total" counter and a back button. setupViews builds the adapter from "message_list"
 * and opens on "current_item". The activity listens to its own pager, so onPageSelected keeps the
 * counter in step. The system bars are hidden on setup and again whenever the window regains
 * focus.
 */
package com.brivarex.chat.activities

import android.annotation.SuppressLint
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessagePagerAdapter
import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.transformers.DepthPageTransformer
import kotlinx.android.synthetic.main.activity_media_pager.*

class MediaPagerActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    private lateinit var adapter: MessagePagerAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_media_pager
    }

    override fun readExtras() {}

    override fun setupViews() {

        hideSystemUi()

        // The extra is required; without it the !! throws and the screen never opens.
        val list = intent.getParcelableArrayListExtra<Message>("message_list")!!
        val currentItem = intent.getIntExtra("current_item", 0)
        adapter = MessagePagerAdapter(supportFragmentManager, list, currentItem)
        viewPager.adapter = adapter
        // false jumps straight to the start page without the scroll animation.
        viewPager.setCurrentItem(currentItem, false)
        // Positions are zero-based, so current_item 0 shows "1".
        txv_current.text = (currentItem+1).toString()
        viewPager.setPageTransformer(true, DepthPageTransformer())
        viewPager.offscreenPageLimit = 0
        viewPager.addOnPageChangeListener(this)

        txv_total.text = list.size.toString()

        btn_back.setOnClickListener {
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // When focus returns after a dialog, or after a swipe revealed the bars, they are hidden
        // again.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onPageSelected(position: Int) {
        txv_current.text = (position+1).toString()
    }

    // Empty because only page selection matters here; the listener interface still requires these.
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    // Immersive full screen: hides the status and navigation bars
    private fun hideSystemUi() {
        val decorView = window.decorView
        decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }


}
