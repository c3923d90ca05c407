/*
 * Shows the members of one group channel in a list. A tap opens a member's profile, and a long
 * press opens a bottom-sheet menu to remove a member or to move them between admin and member.
 * onCreate gets the view model and the thread id, and onViewCreated starts the member fetch. Only
 * when that fetch succeeds does setupRecyclerView build the adapter and subscribe to its click
 * streams. Menu actions call the view model, and on success they edit the adapter's channelMembers
 * in place and redraw. Every subscription goes into one CompositeDisposable, which onDestroyView
 * clears.
 */
package com.brivarex.chat.fragments.chgr

import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainSingle
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ChannelMembersAdapter
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.GroupChannelMembers
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationInfoViewModel

class ChannelMemberManagementFragment : BaseFragment() {


    /**
     * Stays empty when there are no arguments or no "thread" key, and that empty id is still
     * passed to every view model call.
     */
    private var threadId = ""
    private lateinit var infoAdapter:ChannelMembersAdapter
    /**
     * It is cleared rather than disposed in onDestroyView, so it can take new subscriptions if the
     * fragment's view is created again.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Set only in the member-fetch success callback, so any code reading it must first check
     * isInitialized.
     */
    private lateinit var channelMembers:GroupChannelMembers
    private lateinit var viewModel:ConversationInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs after the fragment is attached, so context is expected to be present here.
        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this,AppViewModelFactory(app)).get(ConversationInfoViewModel::class.java)
        val bundle = arguments
        bundle?.let {
            threadId = it.getString("thread") ?: ""
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.group_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()

        // setupRecyclerView and the long-press filter read viewModel.conversation for the
        // viewer's own access level.
        viewModel.loadConversation(threadId)

        // Load channel members
        val disposable = viewModel.getChannelMembers(threadId).ioMainSingle()
            .subscribe({ channelMembersResponse ->
                channelMembers = channelMembersResponse
                setupRecyclerView()
            }, { error ->
                timber.log.Timber.d(error,"failed loading members into channel info fragment")
                // On failure only the spinner is hidden. No adapter is attached and channelMembers
                // stays uninitialized, so the add-member button does nothing.
                view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

            })

        // Tracking the fetch lets onDestroyView cancel it, so the success callback cannot reach a
        // view that no longer exists.
        disposables.add(disposable)



    }

    private fun setupClickListeners() {
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            viewModel.goBack()
        }

        requireView().findViewById<ImageView>(R.id.addMemberBtn).setOnClickListener {
            // Taps that come before the member list has loaded, or after the load failed, are
            // ignored.
            if (::channelMembers.isInitialized) {
                viewModel.openAddMember("channel_member",channelMembers,threadId)
            }
        }

    }

    private fun setupRecyclerView() {

        val ac = ChannelMembersAdapter(context!!,
            channelMembers,viewModel.conversation)

        val pb = requireView().findViewById<ProgressBar>(R.id.progress)
        pb.visibility = View.GONE

        // Open the profile of the clicked member
        val profile = ac.clickPublisher.ioMainFlowable()
            .subscribe { position ->

                // Get the member for the clicked position
                val member: User2 = ac.channelMembers.members[position]
                // The position indexes ac.channelMembers.members, which is the same list that
                // member removal changes, so it matches the rows shown after each
                // notifyDataSetChanged.
                viewModel.openProfile(member)

            }
        disposables.add(profile)


        //sheet menu on long click
        val flowable = ac.longClickPublisher.ioMainFlowable()
        // Every long press builds a new menu sheet, and the pressed position is captured in the
        // listener that handles the chosen item.
        val subscription = flowable.subscribe { position ->
            val bottomSheet = requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)

            bottomSheet.setPeekOnDismiss(true)


            val menuSheetView = MenuSheetView(
                ac.context, MenuSheetView.MenuType.LIST, null,
                object : MenuSheetView.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Handle item clicks here

                        // If the sheet is open, close it
                        if (requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
                                .isSheetShowing()
                        ) {
                            // The sheet is closed before the chosen action runs.
                            requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
                                .dismissSheet()
                        }


                        when (item.itemId) {
                            // Demotes to "member". On success the accessLevels entry, keyed by the
                            // userId string, is updated so that the adapter and later long-press
                            // filters see the new role without a refetch.
                            R.id.menu_item_2 -> {

                                val m = ac.channelMembers.members
                                val d = (viewModel.changeChannelAdmin(threadId,m[position].userId,"member")).ioMainCompletable().
                                subscribe({
                                    ac.channelMembers.accessLevels[m[position].userId.toString()] = "member"
                                    ac.notifyDataSetChanged()
                                },
                                    {
                                        Toaster.show(ac.context, getString(R.string.failed_remove_admin_member),3)
                                        timber.log.Timber.d(it,getString(R.string.failed_remove_admin_member))
                                    })

                                disposables.add(d)


                            }
                            // Promotes to "admin" and updates accessLevels in the same way as the
                            // demote branch.
                            R.id.menu_item_3 -> {

                                val m = ac.channelMembers.members
                                val d = (viewModel.changeChannelAdmin(threadId,m[position].userId,"admin")).ioMainCompletable().
                                subscribe({
                                        ac.channelMembers.accessLevels[m[position].userId.toString()] = "admin"
                                        ac.notifyDataSetChanged()
                                    },
                                    {
                                        Toaster.show(ac.context, getString(R.string.failed_set_admin_member),3)
                                        timber.log.Timber.d(it,getString(R.string.failed_set_admin_member))
                                    })

                                disposables.add(d)

                            }

                            // Removal runs only when the user confirms the dialog. The request
                            // uses the position captured at the long press.
                            R.id.menu_item_1 -> {
                                ConfirmDialog(
                                    ac.context, getString(R.string.remove_member), getString(
                                        R.string.remove_member_question
                                    ), {

                                    val m = ac.channelMembers.members
                                    val d = (viewModel.removeChannelMember(threadId,m[position].userId)).ioMainCompletable().
                                    subscribe({
                                        // Removing by index shifts the later rows down, but later
                                        // actions take their positions from new long presses.
                                        ac.channelMembers.members.removeAt(position)
                                        ac.notifyDataSetChanged()

                                    },
                                        {

                                            Toaster.show(ac.context, getString(R.string.failed_removing_member),3)
                                            timber.log.Timber.d(it,getString(R.string.failed_removing_member))
                                        })

                                    disposables.add(d)

                                }).show()
                            }

                        }

                        // Every item returns true, so each click counts as handled.
                        return true
                    }
                })
            menuSheetView.inflateMenu(R.menu.menu_members_channel)

            // This filter uses the viewer's own level. A "member" loses all three actions, an
            // "admin" keeps only remove, and any other level keeps all three before the filter on
            // the target below.
            if(viewModel.conversation.accessLevel=="member"){
                menuSheetView.getMenu().removeItem(R.id.menu_item_1)
                menuSheetView.getMenu().removeItem(R.id.menu_item_3)
                menuSheetView.getMenu().removeItem(R.id.menu_item_2)

            } else if(viewModel.conversation.accessLevel=="admin"){
                menuSheetView.getMenu().removeItem(R.id.menu_item_3)
                menuSheetView.getMenu().removeItem(R.id.menu_item_2)
            }

            // The `!!` throws if this member's userId has no entry in accessLevels.
            val memberAccessLevel = ac.channelMembers.accessLevels[ac.channelMembers.members[position].userId.toString()]!!
            // A "member" target cannot be demoted, an "admin" cannot be promoted, and a "creator"
            // can be neither. For example, an "admin" viewer pressing a "member" target keeps only
            // remove. A viewer of any other level pressing an "admin" target keeps remove and
            // demote.
            if(memberAccessLevel=="member"){
                menuSheetView.getMenu().removeItem(R.id.menu_item_2)
            }
            if(memberAccessLevel=="admin"){
                menuSheetView.getMenu().removeItem(R.id.menu_item_3)
            } else if(memberAccessLevel=="creator"){
                menuSheetView.getMenu().removeItem(R.id.menu_item_3)
                menuSheetView.getMenu().removeItem(R.id.menu_item_2)
            }


            // This is called after the removals, so the sheet shows the reduced menu.
            menuSheetView.updateMenu()





            // When every item has been removed, for example for a "member" viewer, no sheet
            // appears at all.
            if (menuSheetView.getMenu().size() > 0) {
                requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
                    .showWithSheetView(menuSheetView)
            }

        }


        disposables.add(subscription)


        infoAdapter = ac

        // Set up RecyclerView
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ChannelMemberManagementFragment.context)
            // The adapter is attached after its click streams are subscribed, so the first taps on
            // its rows already reach those subscribers.
            adapter = infoAdapter
        }

    }


    override fun onDestroyView() {
        // This also cancels pending admin-change and removal calls, so their callbacks never
        // update the adapter after the view is gone.
        disposables.clear()
        super.onDestroyView()
    }



}
