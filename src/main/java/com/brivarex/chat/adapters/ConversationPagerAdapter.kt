/*
 * Pages conversations in a ViewPager with a single page; getItem delegates to createFragment,
 * which builds a fresh ConversationFragment for position 0.
 */
package com.brivarex.chat.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brivarex.chat.fragments.ConversationFragment

class ConversationPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
  override fun getItem(position: Int): Fragment {
    return createFragment(position)
  }

  override fun getCount(): Int {
    // Raising this count needs a matching branch in createFragment, since every other position
    // throws.
    return 1
  }

  fun createFragment(position: Int): ConversationFragment{
    return when(position){
      0 -> {
        ConversationFragment()
      }
      else -> {
        throw NotImplementedError()
      }
    }

  }
}
