/*
 * Shows a four-page intro pager with bullet indicators, a next/finish button and a skip button.
 * Both finishing and skipping open LoginActivity. A background image pans as the pages are swiped,
 * driven by a ValueAnimator that AnimatorPageListener seeks instead of playing on its own. The
 * pager adapter attaches a page listener to each slide it creates, and these listeners share the
 * adapter's currentPosition to move the highlighted bullet.
 */
package com.brivarex.chat.activities

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.R
import com.brivarex.chat.fragments.IntroSlideFragment
import com.brivarex.chat.helpers.customviews.PanableImageView
import com.brivarex.chat.helpers.screenSize

class IntroActivity : BaseActivity() {
    override fun setupViews() {

        findViewById<ViewPager>(R.id.viewPager).adapter = IntroPagerAdapter(
            this,
            supportFragmentManager,
            findViewById(R.id.viewPager)
        )
        findViewById<TextView>(R.id.nextBtn).setOnClickListener {
            // Index 3 is the last of the four pages.
            if (findViewById<ViewPager>(R.id.viewPager).currentItem == 3) {
                startActivity(Intent(this@IntroActivity, LoginActivity::class.java))
                finish()
            } else findViewById<ViewPager>(R.id.viewPager).currentItem =
                findViewById<ViewPager>(R.id.viewPager).currentItem + 1
        }
        findViewById<TextView>(R.id.skipBtn).setOnClickListener {
            startActivity(Intent(this@IntroActivity, LoginActivity::class.java))
            finish()
        }
        val fromPanX = screenSize(this).width / 6
        // For a screen width of 1080, the pan runs from 180 to -(5400 - 540) = -4860.
        val toPanX = -(screenSize(this).width*5 - screenSize(this).width / 2)
        val animator = ValueAnimator.ofFloat(fromPanX.toFloat(), toPanX.toFloat())
        animator.interpolator = AccelerateDecelerateInterpolator()
        // The 5,000 ms duration matches the time scale used by AnimatorPageListener. The animator
        // is never started here; swiping seeks it through currentPlayTime.
        animator.duration = 5_000
        animator.addUpdateListener { animation ->
            findViewById<PanableImageView>(R.id.bgImage).setPanX(animation.animatedValue as Float)
        }
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(AnimatorPageListener(animator))

    }

    override fun readExtras() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_intro
    }


    class IntroPagerAdapter(
        val activity: IntroActivity,
        fm: FragmentManager,
        private val viewPager: ViewPager
    ) : FragmentPagerAdapter(fm) {
        /**
         * This value lives in the adapter, so every listener created in getItem reads and writes
         * the same index.
         */
        var currentPosition = 0
        override fun getItem(position: Int): Fragment {
            val fragment = IntroSlideFragment.newInstance(position)
            fragment.onPageChangeListener = object : ViewPager.OnPageChangeListener {
                private var scrollState: Int = 0

                override fun onPageScrollStateChanged(state: Int) {
                    scrollState = state
                }

                override fun onPageSelected(position: Int) {
                    // The previously current bullet goes back to circle_dark at full size. The new
                    // bullet gets circle_inactive and grows to 1.2x, each over 100 ms.
                    activity.getBulletView(currentPosition).setBackgroundResource(R.drawable.circle_dark)
                    activity.getBulletView(currentPosition).animate().apply {
                        scaleX(1f)
                        scaleY(1f)
                        duration = 100
                    }
                    activity.getBulletView(position).setBackgroundResource(R.drawable.circle_inactive)
                    activity.getBulletView(position).animate().apply {
                        scaleX(1.2f)
                        scaleY(1.2f)
                        duration = 100
                    }
                    // On the last page the button reads the uppercased finish string.
                    if (position == 3) activity.findViewById<TextView>(R.id.nextBtn).text = activity.getString(R.string.finish).toUpperCase()
                    else activity.findViewById<TextView>(R.id.nextBtn).setText(R.string.next)
                    currentPosition = position
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }


            }
            viewPager.addOnPageChangeListener(fragment.onPageChangeListener)

            return fragment
        }

        override fun destroyItem(
            container: ViewGroup,
            position: Int,
            `object`: Any
        ) {
            super.destroyItem(container, position, `object`)
        }

        override fun getCount(): Int {
            // This count of 4 must match the four bullets in getBulletView and the index-3 checks.
            return 4
        }

    }

    /**
     * Maps pages 0 to 3 onto bullet1 to bullet4 and throws for any other index.
     */
    fun getBulletView(position: Int): View {
        return when (position) {
            0 -> {
                findViewById<View>(R.id.bullet1)
            }
            1 -> {
                findViewById<View>(R.id.bullet2)

            }
            2 -> {
                findViewById<View>(R.id.bullet3)

            }
            3 -> {
                findViewById<View>(R.id.bullet4)
            }
            else -> throw RuntimeException()
        }
    }
}
