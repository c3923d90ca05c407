/*
 * Pages through messages one fragment per page. Type 2 gets a video fragment, and type 1 and every
 * other type get an image fragment. The page count is the message count.
 */
package com.brivarex.chat.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brivarex.chat.entities.Message
import com.brivarex.chat.fragments.media.ImageFragment
import com.brivarex.chat.fragments.media.VideoFragment

class MessagePagerAdapter(fm: FragmentManager, val msgList: ArrayList<Message>,
                          val lastPosition: Int) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        when (msgList[position].type) {
            1 -> {
                return ImageFragment.newInstance(msgList[position])
            }
            2 -> {
                // The video fragment is told whether its page is the one at lastPosition, so only
                // that single page gets true.
                return VideoFragment.newInstance(msgList[position], position == lastPosition)
            }
            else -> {
                return ImageFragment.newInstance(msgList[position])
            }
        }
    }


    override fun getCount(): Int {
        return msgList.size
    }
}
