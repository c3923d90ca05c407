/*
 * Opens a conversation through the fragment's view model for the location at the clicked adapter
 * index.
 */
package com.brivarex.chat.fragments.friendfinder

import com.brivarex.chat.adapters.LocationAdapter2
import io.reactivex.functions.Consumer

class PlaceSelectConsumer(private val adapter: LocationAdapter2, private val fragment: FriendFinderMapFragment) : Consumer<Int> {
    override fun accept(t: Int) {
        fragment.viewModel.openConversation(adapter.locations[t])
    }

}
