/*
 * Supplies five thread-detail tabs, info, media, documents, audio and voice, to a ViewPager for
 * one thread. Titles and page count come from tabTitles, while createFragment builds the page for
 * each index and passes every fragment the same thread string. Only the info tab also depends on
 * type.
 */
package com.brivarex.chat.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.fragments.groupchannel.detail.AudioFragment
import com.brivarex.chat.fragments.groupchannel.detail.ChannelInfoFragment
import com.brivarex.chat.fragments.groupchannel.detail.GroupInfoFragment
import com.brivarex.chat.fragments.groupchannel.detail.MediaFragment
import com.brivarex.chat.fragments.groupchannel.detail.ThreadMediaFragment
import com.brivarex.chat.fragments.groupchannel.detail.VoiceFragment

class ThreadDetailPagerAdapter(fm: FragmentManager, private val thread: String, private val type: String, context: Context): FragmentPagerAdapter(
    fm
) {

    /**
     * Order must line up with createFragment: index 0 info, 1 media, 2 documents, 3 audio, 4
     * voice.
     */
    private val tabTitles = arrayOf(
        context.getString(R.string.info),
        context.getString(R.string.media),
        context.getString(R.string.documents),
        context.getString(R.string.audio),
        context.getString(R.string.voice)
    )

    override fun getItem(position: Int): Fragment {
        return createFragment(position)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

    fun createFragment(position: Int): BaseFragment {
        return when(position){
            0 -> {
                // Only the exact string "group" selects group info; any other type, including an
                // unknown one, gets channel info.
                if(type == "group"){
                    GroupInfoFragment.newInstance(thread)
                } else {
                    ChannelInfoFragment.newInstance(thread)

                }
            }
            1 -> {
                MediaFragment.newInstance(thread)
            }
            2 -> {
                // The documents tab, at index 2, is built by ThreadMediaFragment.newThread rather
                // than a newInstance call.
                ThreadMediaFragment.newThread(thread)
            }
            3 -> {
                AudioFragment.newInstance(thread)
            }
            4 -> {
                VoiceFragment.newInstance(thread)
            }
            else -> {
                throw RuntimeException("Invalid Adapter ViewItem")
            }
        }
    }
    override fun getCount(): Int {
        return tabTitles.size
    }
}
