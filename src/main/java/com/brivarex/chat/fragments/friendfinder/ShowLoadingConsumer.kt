/*
 * Sends SHOW_LOADING with a null payload to the shared actionsPublisher as soon as a search
 * subscribes.
 */
package com.brivarex.chat.fragments.friendfinder

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

object ShowLoadingConsumer : Consumer<Disposable> {
    override fun accept(t: Disposable?) {
        FriendFinderMapFragment.actionsPublisher.onNext(Pair(MainFriendFinderFragment.LoadingState.SHOW_LOADING, null))
    }

}
