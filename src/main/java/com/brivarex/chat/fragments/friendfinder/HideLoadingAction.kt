/*
 * Sends HIDE_LOADING with a null payload to the shared actionsPublisher when a search ends.
 */
package com.brivarex.chat.fragments.friendfinder

import io.reactivex.functions.Action

object HideLoadingAction : Action {
    override fun run() {
        FriendFinderMapFragment.actionsPublisher.onNext(Pair(MainFriendFinderFragment.LoadingState.HIDE_LOADING, null))
    }

}
