/*
 * Lets the user pick members for a new group or channel from users held by GroupViewModel. One
 * RecyclerView shows a row of selected-user chips at position 0, followed by one row per filtered
 * user. Taps on user rows and on chips are sent through PublishProcessors to the view model's
 * selectUser and unselectUser. The view model's events stream then drives redraws, both in the
 * outer list and in the chips adapter. Search text is debounced and passed to searchUsers, and the
 * floating button calls startChannel or startGroup depending on the "action" argument.
 */
package com.brivarex.chat.fragments.chgr

import com.brivarex.chat.helpers.loadAvatar
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.GroupViewModel
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit

/**
 * Owns two disposable containers: subscriptions lives as long as the view, and clickSubscriptions
 * lives as long as the fragment.
 */
class GroupMemberSelectFragment : BaseFragment() {

    private lateinit var viewModel: GroupViewModel
    /**
     * Starts as an empty member holder and is replaced by the "groupMember" argument whenever
     * arguments exist; getParcelable may return null, hence the nullable type.
     */
    private var groupMember: GroupChannelMember? =
        GroupChannelMember(mutableListOf(), hashMapOf())

    private var threadId:String?=null

     /**
      * Stays empty unless arguments supply it; the floating button does nothing for an empty or
      * unknown action.
      */
     private var action: String = ""
    /**
     * Cleared in onDestroyView, so it can be filled again when a new view is created.
     */
    private val subscriptions =
        CompositeDisposable()
    private val clickSubscriptions =
        CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needs the fragment to be attached, or the non-null assertion throws.
        val application = context!!.applicationContext as App
        viewModel =
            ViewModelProviders.of(this, AppViewModelFactory(application))
                .get(GroupViewModel::class.java)
        arguments?.let {
            groupMember = it.getParcelable ("groupMember")
            threadId = it.getString("thread")

            // If arguments exist but carry no "action", the assertion throws here.
            action = it.getString("action")!!
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gr_member_select, container, false)
    }
    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Uses requireView, so it can only run once the view exists, which is why it is called
        // here rather than in onCreate.
        setupToolbar()
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {


            // The adapter gets the view model's filteredUsers and selectedUsers lists directly,
            // not copies made here. The view model changes those lists, and events only say which
            // positions to redraw.
            adapter = GroupMembersRclAdapter(
                context!!,
                viewModel.filteredUsers,
                viewModel.selectedUsers,
                viewModel.events
            ).apply {
                // Each click is handled after a 5 ms timer, which runs on the computation
                // scheduler. The result is moved back to the main thread before the selection
                // changes, and view updates arrive through viewModel.events on the main thread.
                this.addPublisher
                    .delay { Flowable.timer(5, TimeUnit.MILLISECONDS) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { position ->
                        if (viewModel.filteredUsers[position].selected) {
                            // The same user is found in selectedUsers by userId, because its index
                            // there differs from its filtered index.
                            val selectedPos =
                                viewModel.selectedUsers.indexOfFirst { it.userId == viewModel.filteredUsers[position].userId }
                            viewModel.unselectUser(
                                position,
                                selectedPos
                            )
                        }else {

                            // Passes whatever index the userId lookup gives, which is -1 when the
                            // user is not in selectedUsers.
                            val selectedPos =
                                viewModel.selectedUsers.indexOfFirst { it.userId == viewModel.filteredUsers[position].userId }
                            viewModel.selectUser(
                                position,
                                selectedPos
                            )
                        }
                    }
                // Chip taps use the selected-list position. The filtered index is found by userId,
                // so a chip at 2 whose user sits at filtered index 5 calls unselectUser(5, 2); if
                // a search has hidden that user, pos is -1.
                this.removePublisher.subscribe { position ->
                    val pos = viewModel.filteredUsers
                        .indexOfFirst { it.userId == viewModel.selectedUsers[position].userId }
                    viewModel.unselectUser(pos, position)
                }
            }
            // canScrollVertically returning false stops this RecyclerView from scrolling
            // vertically itself.
            layoutManager = object : LinearLayoutManager(this@GroupMemberSelectFragment.context) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        }
        // Added to subscriptions, so it ends with the view in onDestroyView.
        viewModel.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->

                when (event.first) {
                    // The whole list is redrawn because loading replaces the filtered contents;
                    // tvEmpty visibility then follows the adapter's itemCount.
                    GroupViewModel.UserEvent.USERS_LOADED -> {

                        view.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()

                        if (view.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount==0){
                            requireView().findViewById<TextView>(R.id.tvEmpty).visibility =
                                View.VISIBLE
                        }else
                            requireView().findViewById<TextView>(R.id.tvEmpty).visibility =
                                View.GONE

                    }
                    // event.second is a filtered index, and one is added for the chips row, so
                    // filtered index 0 redraws row 1.
                    GroupViewModel.UserEvent.USER_SELECTED -> {

                        (view.findViewById<RecyclerView>(R.id.recyclerView).adapter as GroupMembersRclAdapter).notifyItemChanged(
                            event.second + 1
                        )
                    }
                    GroupViewModel.UserEvent.USER_UNSELECTED -> {
                        // A negative index means the user has no filtered row (see the
                        // removePublisher lookup), so there is nothing to redraw.
                        if (event.second < 0)
                            return@subscribe
                        (view.findViewById<RecyclerView>(R.id.recyclerView).adapter as GroupMembersRclAdapter).notifyItemChanged(
                            event.second + 1
                        )
                    }
                    // A search can change any number of rows, so everything is redrawn.
                    GroupViewModel.UserEvent.USER_SEARCHED -> {
                        view.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()


                    }
                }

            }.addTo(subscriptions)
        // Runs after the events subscription above, because a PublishProcessor does not replay and
        // USERS_LOADED would otherwise be missed.
        viewModel.loadUsers()
        // Every edit to the search box is buffered, so no keystroke is dropped. debounce then
        // sends only the text left after 500 ms without typing. The search then runs on the main
        // thread.
        Flowable.create<String>({ e ->
            view.findViewById<EditText>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Sends the full current text, not the changed part, so debounce only needs
                    // the last value.
                    e.onNext(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }, BackpressureStrategy.BUFFER)
            .debounce(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { query ->
                viewModel.searchUsers(query.toString())
            }
        // The same button serves both flows; the branch depends on the action read in onCreate.
        requireView().findViewById<FrameLayout>(R.id.fabWrapper).setOnClickListener {

            when {
                // Channels can be started with no members selected.
                action.isNotEmpty() && action == "create_channel" -> {



                    viewModel.startChannel()

                }
                action.isNotEmpty() && action == "create_group" -> {
                    // Groups need at least one selected member; otherwise a toast explains why
                    // nothing happens.
                    if (viewModel.selectedUsers.isEmpty()) {
                        val message = getString(R.string.select_atleast_one_member)
                        Toaster.show(context!!, message, 2)
                    } else {


                        viewModel.startGroup()
                    }
                }

            }


        }
    }

    /**
     * The back button asks the view model to navigate back instead of popping the fragment here.
     */
    private fun setupToolbar() {
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            viewModel.navEvents.onNext(
                NavigationRequest(
                    NavigationRequest.NavEvent.GO_BACK
                )
            )
        }
        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.gr_select_title)
        }
    }


    /**
     * Clearing the adapter makes RecyclerView recycle its holders, so
     * SelectedUsersHolder.onRecycled disposes its event subscription.
     */
    override fun onDestroyView() {

        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = null
        // clear, unlike dispose, keeps the container usable for the next onViewCreated.
        subscriptions.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Dispose is final here, since the fragment itself is going away.
        clickSubscriptions.dispose()
        super.onDestroy()
    }

    /**
     * Row 0 is the chips row and every later row is a user, so outer positions are filtered
     * indexes plus one. userPublisher is the view model's event stream, and the chips holder
     * listens to it to keep its own adapter in step.
     */
    class GroupMembersRclAdapter(
        private val context: Context,
        private val allUsers: MutableList<User2>,
        private val selectedUsers: MutableList<User2>,
        private val userPublisher: PublishProcessor<Triple<GroupViewModel.UserEvent, Int, Int>>
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Emits filtered indexes of tapped user rows; the fragment subscribes to it.
         */
        val addPublisher: PublishProcessor<Int> = PublishProcessor.create()
        /**
         * Emits selected-list positions of tapped chips; it is handed down to the chips adapter.
         */
        val removePublisher: PublishProcessor<Int> = PublishProcessor.create()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Type 0 is made only for position 0 (see getItemViewType); any other type throws.
            return when (viewType) {
                0 -> {
                    val view_ = LayoutInflater.from(context)
                        .inflate(R.layout.item_selected_users, parent, false)
                    SelectedUsersHolder(
                        context,
                        view_,
                        selectedUsers,
                        removePublisher,
                        userPublisher
                    )
                }
                1 -> {
                    val view = LayoutInflater.from(context)
                        .inflate(R.layout.item_member, parent, false)
                    UserViewHolder(view, addPublisher)
                }
                else -> {
                    throw RuntimeException("Invalid View Type")
                }
            }
        }

        override fun getItemCount(): Int {
            // +1 for selected users view holder
            return allUsers.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SelectedUsersHolder) {
                holder.bindChips()
            } else if (holder is UserViewHolder) {
                // One is taken off to skip the chips row, so row 3 shows allUsers[2].
                holder.bindUser(allUsers[position - 1])
            }
        }

        /**
         * Disposes the chips holder's event subscription when its row leaves the screen; bindChips
         * subscribes again on reuse.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            (holder as? SelectedUsersHolder)?.onRecycled()
        }

        // The first row holds the selected users, all other rows are users
        override fun getItemViewType(position: Int): Int {
            if (position == 0) return 0
            return 1
        }

        /**
         * Keeps one chips adapter for its lifetime and updates it from view model events rather
         * than from the outer adapter.
         */
        class SelectedUsersHolder(
            private val context: Context,
            itemView: View,
            private val users: MutableList<User2>,
            private val removePublisher: PublishProcessor<Int>,
            private val userPublisher: PublishProcessor<Triple<GroupViewModel.UserEvent, Int, Int>>
        ) : RecyclerView.ViewHolder(itemView) {
            private val selectedAdapter = SelectedUsersRclAdapter(
                context,
                users,
                removePublisher
            )

            /**
             * Subscribes as soon as the holder is built, so events arriving before the first bind
             * still update the chips adapter.
             */
            private var subscription = subscribeEvents()

            private fun subscribeEvents() = userPublisher
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    when (it.first) {
                        GroupViewModel.UserEvent.USER_SELECTED -> {
                            // Assumes a newly selected user was appended, so the insertion is
                            // reported at the last index of users.
                            selectedAdapter.notifyItemInserted(users.size - 1)
                        }
                        GroupViewModel.UserEvent.USER_UNSELECTED -> {
                            // The third value of the event is the removed user's index in the
                            // selected list.
                            selectedAdapter.notifyItemRemoved(it.third)
                        }
                        else -> {
                        }
                    }
                }

            fun bindChips() {
                // A recycled holder has a disposed subscription and would otherwise stop seeing
                // events.
                if (subscription.isDisposed) subscription = subscribeEvents()
                itemView.findViewById<RecyclerView>(R.id.selectedRecycler).apply {
                    // The chips are laid out horizontally by ChipsLayoutManager.
                    layoutManager = ChipsLayoutManager.newBuilder(context)
                        .setOrientation(ChipsLayoutManager.HORIZONTAL)
                        .build()
                    adapter = selectedAdapter
                }
            }

            fun onRecycled() {
                subscription.dispose()
            }


        }

        /**
         * Only sends the tapped position; the selected flag and the checkmark change after the
         * view model's event comes back.
         */
        class UserViewHolder(itemView: View, private val addPublisher: PublishProcessor<Int>) :
            RecyclerView.ViewHolder(itemView) {

            init {
                itemView.setOnClickListener {
                    // adapterPosition counts the chips row, so one is taken off: the first user
                    // sends 0, its index in the filtered users.
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        addPublisher.onNext(adapterPosition - 1)
                }
            }

            fun bindUser(
                user: User2
            ) {
                itemView.findViewById<ImageView>(R.id.userPhoto).apply {
                    this.loadAvatar(user.photo, user.fullName, user.userId)
                }

                itemView.findViewById<TextView>(R.id.userName).apply {
                    text = user.fullName
                }

                itemView.findViewById<ImageView>(R.id.checkImg).apply {
                    // The checkmark shows only the user's selected flag, so it changes only when
                    // this row is rebound.
                    visibility = if (user.selected) View.VISIBLE else View.GONE
                }


            }
        }
    }

    /**
     * Reads the same selected list that the view model changes; SelectedUsersHolder sends the
     * matching insert and remove notifications.
     */
    class SelectedUsersRclAdapter(
        private val context: Context,
        private val users: MutableList<User2>,
        private val removePublisher: PublishProcessor<Int>
    ) :
        RecyclerView.Adapter<SelectedUsersRclAdapter.SelectedUserViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedUserViewHolder {

            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_selected_member, parent, false)
            return SelectedUserViewHolder(
                context,
                view,
                removePublisher
            )
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun onBindViewHolder(holder: SelectedUserViewHolder, position: Int) {
            holder.bindUser(users[position])
        }

        class SelectedUserViewHolder(
            private val context: Context,
            itemView: View,
            private val removePublisher: PublishProcessor<Int>
        ) : RecyclerView.ViewHolder(itemView) {
            init {
                itemView.setOnClickListener {
                    // No header row here, so adapterPosition is already the index in the selected
                    // list.
                    removePublisher.onNext(adapterPosition)
                }
            }

            fun bindUser(
                user: User2
            ) {

                itemView.findViewById<TextView>(R.id.selectedUserName)
                    .apply {
                        text = user.fullName
                    }
                itemView.findViewById<ImageView>(R.id.selectedUserPhoto).apply {
                    this.loadAvatar(user.photo, user.fullName, user.userId)
                }


            }
        }
    }
}
