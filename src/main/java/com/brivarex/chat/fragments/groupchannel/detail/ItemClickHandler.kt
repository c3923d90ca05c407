/*
 * Routes a tap on the member list by its position. The info header saves the conversation setting
 * through the view model, the action row opens the add-member flow, and any other position is
 * mapped to a member whose profile is then opened.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import com.brivarex.chat.adapters.GroupMembersAdapter
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.ioMainSingle
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

internal class ItemClickHandler(private val adapter: GroupMembersAdapter, private val fragment: GroupInfoFragment) : Consumer<Int?> {
    override fun accept(pos: Int?) {
        if (pos == adapter.infoViewType) {
            // The value emitted by saveConversationSettings is passed to setExpanded, and the list is then
            // redrawn.
            val disposable = fragment.viewModel.saveConversationSettings()
                    .ioMainSingle()
                    .subscribe(Consumer { enabled ->
                        adapter.expanded = enabled
                        adapter.notifyDataSetChanged()
                    }, ToggleMuteErrorHandler)
            // Kept in the fragment's composite, so it is disposed when the view is destroyed.
            disposable.addTo(fragment.disposables)
        } else if (pos == adapter.actionViewType) {
            fragment.viewModel.openAddMember("group_member", adapter.groupMembers, fragment.thread)
        } else {
            // Header rows come before the members, so with headerCount 2, position 5 gives
            // members[3].
            fragment.viewModel.openProfile(adapter.groupMembers.members[pos!! - adapter.headerCount] as User2)
        }
    }
}
