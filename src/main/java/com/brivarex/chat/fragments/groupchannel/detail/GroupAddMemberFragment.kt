/*
 * Lets the user pick users and add them to a group or a channel. onCreate reads the starting
 * member list, thread id and type from the arguments. onViewCreated lists the view model's
 * members, redraws them on each updateEvents emission and calls loadMembers to fill them. The
 * button sends the selected users to the group or channel call, going back on success and showing
 * a toast on failure. All subscriptions share one CompositeDisposable that is cleared when the
 * view is destroyed.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.UserListAdapter3
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.GroupMembersViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap

class GroupAddMemberFragment: BaseFragment() {

    private lateinit var viewModel: GroupMembersViewModel
    private var threadId: String? = null
    /**
     * Holds the update subscription and every add request; clearing it in onDestroyView stops a
     * request still in flight from calling back into a dead view.
     */
    private val disposables = CompositeDisposable()
    /**
     * Empty default kept when no "member" parcelable is passed, so loadMembers always receives a
     * value.
     */
    private var member = GroupChannelMember(ArrayList<User2>(), HashMap<String, String>())
    /**
     * Set from the required "type" argument; a missing value throws at the !!.
     */
    private var type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(context!!.applicationContext as App)).get(GroupMembersViewModel::class.java)
        arguments?.also {args ->
            member = args.getParcelable("member") ?: member
            threadId = args.getString("thread")
            type = args.getString("type")!!
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            2131558533,
            container,
            false
        )
    }



    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()

        // The adapter is built once over viewModel.members; later changes reach the screen through
        // notifyDataSetChanged rather than through a new adapter.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = UserListAdapter3(context!!, viewModel.members)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        // Subscribed before loadMembers is called, so an update it emits straight away still
        // redraws the list.
        viewModel.updateEvents.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
            }.addTo(disposables)


        viewModel.loadMembers(member)



        requireView().findViewById<FrameLayout>(R.id.fabWrapper).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A click with nothing selected does nothing; find stops at the first selected
                // user.
                val hasSelected = viewModel.members.find { it.selected }
                if (hasSelected != null) {

                    val members = viewModel.members.filter { it.selected }
                    // Callers send "group_member" or "channel_member"; any type other than
                    // "group_member" takes the channel path.
                    val completable = if (type == "group_member") {
                        viewModel.addMembersToGroup(threadId!!, members)
                    } else {
                        viewModel.addMembersToChannel(threadId!!, members)
                    }
                    // On completion the screen goes back. On error the user sees the
                    // failed_add_member toast and the throwable is logged, while the screen stays
                    // open so the selection can be sent again.
                    completable.ioMainCompletable().subscribe(
                        Action {
                            viewModel.goBack()
                        },
                        Consumer { t ->
                            Toaster.show(context!!, context!!.getString(R.string.failed_add_member), 3)
                            Timber.e(t)
                        }
                    ).addTo(disposables)
                }
            }
        })
    }



    /**
     * Wires the back button and sets the title; called from onViewCreated because requireView only
     * works once the view exists.
     */
    private fun setupToolbar() {

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel.goBack()
            }
        })

        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.add_members)
    }



    override fun onDestroyView() {
        // clear, unlike dispose, leaves the composite usable, which matters because this fragment
        // instance keeps it when its view is created again.
        disposables.clear()
        super.onDestroyView()
    }
}
