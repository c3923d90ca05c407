/*
 * Supplies two friend-finder tabs, a map and a nearby-friends list, to a ViewPager. Page count and
 * titles both come from tabTitles, and createFragment maps each index to its fragment. Both
 * fragments get the same actionsPublisher, so the parent receives loading-state pairs from either
 * tab on one stream.
 */
package com.brivarex.chat.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.fragments.friendfinder.FriendFinderMapFragment
import com.brivarex.chat.fragments.friendfinder.MainFriendFinderFragment
import com.brivarex.chat.fragments.friendfinder.NearbyFriendsFragment
import io.reactivex.processors.PublishProcessor

class FriendFinderPagerAdapter(private val context: Context, fm: FragmentManager, private val actionsPublisher: PublishProcessor<Pair<MainFriendFinderFragment.LoadingState,Any?>>): FragmentPagerAdapter(
    fm
) {

    /**
     * Order here must match the position branches in createFragment: index 0 is the map title, 1
     * the nearby-friends title.
     */
    private val tabTitles = arrayOf(
        context.getString(R.string.map),
        context.getString(R.string.title_tab_nearby_friends)
    )

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

    override fun getItem(position: Int): Fragment {
        return createFragment(position)
    }

    override fun getCount(): Int {
        // Adding a title without a matching createFragment branch makes that page throw.
        return tabTitles.size
    }

    fun createFragment(position: Int): BaseFragment {
        return when(position){
            0 -> {
                //map fragments

                FriendFinderMapFragment.createWithActionsPublisher(actionsPublisher)
            }
            1 -> {
                NearbyFriendsFragment.create(actionsPublisher)
            }
            else -> {
                //should never reach here
                throw RuntimeException("Invalid Adapter ViewItem")
            }
        }

    }

}
