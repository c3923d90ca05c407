/*
 * Opens a bottom-sheet menu of actions for the member at a long-pressed position. The sheet is
 * built from menu_member and then pruned, first by the current user's access level and then by the
 * selected member's level. It is shown only if some item remains. Choosing an item dismisses the
 * sheet. Delete asks for confirmation and then removes the member through the view model. Operator
 * and member change the role through changeGroupAdmin. Each success updates the adapter's local
 * data and redraws the list, and each failure shows a toast and logs the error. Every subscription
 * is added to fragment.disposables.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import android.view.MenuItem
import com.brivarex.chat.R
import com.brivarex.chat.adapters.GroupMembersAdapter
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainCompletable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

internal class ItemLongClickHandler(private val adapter: GroupMembersAdapter, private val fragment: GroupInfoFragment) : Consumer<Int> {
    override fun accept(position: Int) {
        fragment.requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).setPeekOnDismiss(true)
        // A new sheet is stored on the fragment for each long press, replacing the previous one.
        fragment.menuSheet = MenuSheetView(adapter.context, MenuSheetView.MenuType.LIST, null,
                object : MenuSheetView.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // The sheet is closed before any action runs, so it closes whatever item
                        // was chosen.
                        if (fragment.requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).isSheetShowing()) {
                            fragment.requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).dismissSheet()
                        }
                        when (item.itemId) {
                            R.id.action_delete ->
                                ConfirmDialog(adapter.context,
                                        fragment.getString(R.string.remove_member),
                                        fragment.getString(R
                                                .string
                                                .remove_member_question), {
                                    // The member index is position minus headerCount, the same
                                    // mapping the tap handler uses. The removal call gets that
                                    // member's userId.
                                    val removeDisposable = fragment.viewModel
                                            .removeGroupMember(fragment.thread, (adapter.groupMembers.members[position - adapter.headerCount] as User2).userId)
                                            .ioMainCompletable()
                                            .subscribe(Action {
                                                // The local list changes only after the server call
                                                // succeeds. On failure the row stays and a toast
                                                // explains why.
                                                adapter.groupMembers.members.removeAt(position - adapter.headerCount)
                                                adapter.notifyDataSetChanged()
                                            }, Consumer<Throwable> {
                                                Toaster.show(adapter.context, fragment.getString(R.string.failed_removing_member), 3)
                                                timber.log.Timber.d(it, fragment.getString(R.string.failed_removing_member))
                                            })
                                    removeDisposable.addTo(fragment.disposables)
                                }).show()
                            R.id.action_operator -> {
                                // The selected member is promoted to "admin".
                                val adminDisposable = fragment.viewModel.changeGroupAdmin(
                                        fragment.thread,
                                        (adapter.groupMembers.members[position - adapter.headerCount] as User2).userId, "admin")
                                        .ioMainCompletable()
                                        .subscribe(Action {
                                            (adapter.groupMembers.accessLevels as MutableMap<String, String>)[(adapter.groupMembers.members[position - adapter.headerCount] as User2).userId.toString()] = "admin"

                                            adapter.notifyDataSetChanged()
                                        }, Consumer<Throwable> {
                                            Toaster.show(adapter.context, fragment.getString(R
                                                    .string
                                                    .failed_set_admin_member), 3)
                                            timber.log.Timber.d(it, fragment.getString(R
                                                    .string
                                                    .failed_set_admin_member))
                                        })
                                adminDisposable.addTo(fragment.disposables)
                            }
                            R.id.action_member -> {
                                // The same pattern as the promotion, but it sets the level back to
                                // "member".
                                val adminDisposable = fragment.viewModel.changeGroupAdmin(
                                        fragment.thread,
                                        (adapter.groupMembers.members[position - adapter.headerCount] as User2).userId, "member")
                                        .ioMainCompletable()
                                        .subscribe(Action {
                                            (adapter.groupMembers.accessLevels as MutableMap<String, String>)[(adapter.groupMembers.members[position - adapter.headerCount] as User2).userId.toString()] = "member"
                                            adapter.notifyDataSetChanged()
                                        }, Consumer<Throwable> {
                                            Toaster.show(adapter.context, fragment.getString(R.string.failed_remove_admin_member), 3)
                                            timber.log.Timber.d(it, fragment.getString(R.string.failed_remove_admin_member))
                                        })
                                adminDisposable.addTo(fragment.disposables)
                            }
                        }
                        return true
                    }
                })
        fragment.menuSheet.inflateMenu(R.menu.menu_member)
        // Hide the actions that the current user's role or the selected member's role doesn't allow
        if (fragment.viewModel.conversation.accessLevel == "member") {
            // A viewer at "member" level loses all three actions. A viewer at "admin" level keeps
            // only delete. Any other level keeps all three before the pruning below.
            fragment.menuSheet.menu.removeItem(R.id.action_delete)
            fragment.menuSheet.menu.removeItem(R.id.action_operator)
            fragment.menuSheet.menu.removeItem(R.id.action_member)
        } else if (fragment.viewModel.conversation.accessLevel == "admin") {
            fragment.menuSheet.menu.removeItem(R.id.action_operator)
            fragment.menuSheet.menu.removeItem(R.id.action_member)
        }
        // Role actions that would not change anything are removed: a member can't be made a
        // member, an admin can't be made an admin, and a creator's role is never offered for
        // change. Example: a creator viewer long-pressing an admin keeps delete and action_member.
        when (adapter.groupMembers.accessLevels[(adapter.groupMembers.members[position -
                adapter.headerCount]
                as
                User2).userId.toString()]!!) {
            "member" -> fragment.menuSheet.menu.removeItem(R.id.action_member)
            "admin" -> fragment.menuSheet.menu.removeItem(R.id.action_operator)
            "creator" -> {
                fragment.menuSheet.menu.removeItem(R.id.action_operator)
                fragment.menuSheet.menu.removeItem(R.id.action_member)
            }
        }
        fragment.menuSheet.updateMenu()
        // If every item was removed, no sheet is shown and the long press has no visible effect.
        if (fragment.menuSheet.menu.size() > 0) {
            fragment.requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).showWithSheetView(fragment.menuSheet)
        }
    }
}
