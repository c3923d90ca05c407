/*
 * Supplies the tabs of a channel detail screen to a ViewPager through FragmentPagerAdapter. Five
 * titles are read from string resources once, at construction. getItem builds a new fragment for a
 * position, and every fragment is created with the same thread string. getPageTitle indexes the
 * same title array, so each title and its fragment stay matched by position.
 */
package com.brivarex.chat.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.fragments.groupchannel.detail.AudioFragment
import com.brivarex.chat.fragments.groupchannel.detail.MediaFragment
import com.brivarex.chat.fragments.groupchannel.detail.ThreadMediaFragment
import com.brivarex.chat.fragments.groupchannel.detail.VideoFragment
import com.brivarex.chat.fragments.groupchannel.detail.VoiceFragment

class ChannelDetailPagerAdapter(fm: FragmentManager, private val thread: String, private val context: Context, private val showAllTabs: Boolean) : FragmentPagerAdapter(fm) {

    private val tabTitles: Array<String> = arrayOf(context.getString(R.string.media), context.getString(R.string.file), context.getString(R.string.audio), context.getString(R.string.voice), context.getString(R.string.video))
    override fun getCount(): Int {
        // The last tab is hidden unless all tabs are requested
        return if (showAllTabs && "stars" != "sampleapp")
            tabTitles.size
        else
            tabTitles.size - 1
    }

    override fun getItem(position: Int): Fragment {
        return getFragmentAt(position)
    }


    fun getFragmentAt(position: Int): BaseFragment {
        // Positions 0 to 4 follow the order of tabTitles, and the file tab at position 1 is built
        // with ThreadMediaFragment.newThread instead of newInstance. Any other position throws,
        // and the pager only asks for positions below getCount.
        when (position) {
            0 -> return MediaFragment.newInstance(thread)
            1 -> return ThreadMediaFragment.newThread(thread)
            2 -> return AudioFragment.newInstance(thread)
            3 -> return VoiceFragment.newInstance(thread)
            4 -> return VideoFragment.newInstance(thread)
            else ->

                throw RuntimeException("Invalid Adapter ViewItem")
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

}
