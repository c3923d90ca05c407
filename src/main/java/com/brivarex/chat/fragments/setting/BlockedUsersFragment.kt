/*
 * Shows the user's blocked list in a RecyclerView and lets each row be opened as a profile or
 * unblocked. onCreate builds the view model and adapter and routes adapter clicks, and
 * onViewCreated wires the toolbar and loads the list. Both paths edit the shared blockedUsers list
 * that the adapter was given. Every change to that list is therefore followed by an adapter
 * notification and an update of the empty-list label.
 */
package com.brivarex.chat.fragments.setting

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.UserListAdapter
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.dialogs.MessageDialog
import com.brivarex.chat.helpers.dialogs.WaitDialog
import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.BlockedUsersViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

@SuppressLint("CheckResult")
class BlockedUsersFragment : BaseFragment() {

    lateinit var viewModel: BlockedUsersViewModel
    private lateinit var adapter: UserListAdapter
    /**
     * Backing list passed to the adapter; click events carry an index into this list, so it is
     * edited only together with a matching adapter notification.
     */
    private val blockedUsers = mutableListOf<User2>()

    /**
     * Holds the fetch and unblock subscriptions so they end with the view; clear() rather than
     * dispose() keeps the container usable when the view is created again.
     */
    private var disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(context!!.applicationContext as App))
                .get(BlockedUsersViewModel::class.java)

        adapter = UserListAdapter(context!!, blockedUsers)
        val waitDialog = WaitDialog(context!!)

        // Each click arrives as a (kind, position) pair: ("user", 3) opens the profile of
        // blockedUsers[3], ("unblock", 3) asks the view model to unblock that user, and any other
        // kind is ignored.
        adapter.clickPublisher
                .subscribe { strInt: Pair<String, Int> ->
                    when (strInt.first) {
                        "user" -> viewModel.navEvents.onNext(
                                NavigationRequest(NavigationRequest.NavEvent.OPEN_PROFILE,
                                        blockedUsers[strInt.second]))

                        "unblock" -> {
                            // The wait dialog covers the whole request: it is shown on subscribe
                            // and dismissed through doFinally on completion and on error alike.
                            val disp = viewModel.unblockUser(blockedUsers[strInt.second].userId)
                                    .ioMainCompletable()
                                    .doOnSubscribe { waitDialog.show() }
                                    .doFinally { waitDialog.dismiss() }
                                    .subscribe(
                                            {
                                                // The row is removed only after the unblock call
                                                // succeeds; with three users and position 2, the
                                                // last one goes, two remain and the empty label
                                                // stays hidden.
                                                blockedUsers.removeAt(strInt.second)
                                                adapter.notifyItemRemoved(strInt.second)

                                                if (blockedUsers.isNotEmpty()) {
                                                    requireView().findViewById<TextView>(R.id.noBlockedUsers)
                                                            .visibility = View.GONE
                                                } else {
                                                    requireView().findViewById<TextView>(R.id.noBlockedUsers)
                                                            .visibility = View.VISIBLE
                                                }
                                            },
                                            {
                                                // On failure the list is left unchanged and a dialog
                                                // reports the error.
                                                val diag = MessageDialog(context!!,
                                                        getString(R.string.block_failed),
                                                        getString(R.string.block_failed_desc))
                                                diag.show()
                                            }
                                    )

                            disp.addTo(disposables)
                        }
                    }
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_setting_blocked_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Setup toolbar
        val toolbar = requireView().findViewById<View>(R.id.toolbar)
        toolbar.findViewById<TextView>(R.id.tvTitle).setText(
                R.string.fragment_setting_blocked_users)

        // Back is not handled here; a GO_BACK request goes out through the view model's navigation
        // stream.
        toolbar.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            viewModel.navEvents.onNext(
                    NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        //Setup recycler view
        val recyclerView = requireView().findViewById<RecyclerView>(
                R.id.recyclerView)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Loads the blocked list once per created view; the progress bar is reached through
        // getView() with safe calls, so those steps do nothing if the view is already gone.
        val disp = viewModel.fetchBlockedUsers()
                .ioMainSingle()
                .doOnSubscribe { getView()?.findViewById<ProgressBar>(
                        R.id.progressBar)?.visibility = View.VISIBLE }
                .doFinally { getView()?.findViewById<ProgressBar>(
                        R.id.progressBar)?.visibility = View.GONE }
                .subscribe(
                        { list ->
                            if (list.isNotEmpty()) {
                                // A non-empty result replaces the current contents entirely; an
                                // empty result leaves the list untouched and only shows the empty
                                // label.
                                blockedUsers.clear()
                                blockedUsers.addAll(list)
                                adapter.notifyDataSetChanged()

                                requireView().findViewById<TextView>(R.id.noBlockedUsers)
                                        .visibility = View.GONE
                            } else {
                                requireView().findViewById<TextView>(R.id.noBlockedUsers)
                                        .visibility = View.VISIBLE
                            }

                        },
                        {
                            // Fetch errors are only logged, so the list and label keep their
                            // previous state.
                            BlockedUsersErrorLogger.accept(it)
                        }
                )

        disp.addTo(disposables)
    }

    override fun onDestroyView() {
        // Drops pending fetch and unblock subscriptions so their callbacks, which call
        // requireView(), do not run after the view is destroyed.
        disposables.clear()
        super.onDestroyView()
    }
}
