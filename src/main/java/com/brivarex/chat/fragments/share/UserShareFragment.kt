/*
 * Shows user search results as a five-column grid in the share sheet and reports the selected
 * users to the sheet. onCreate gets a UserSearchViewModel and injects dependencies. onViewCreated
 * wires the close and back icons, builds the adapter over the view model's initial results,
 * subscribes to searchResultsSubject and attaches a text watcher that feeds typed text into
 * search. Results are diffed into the adapter on the main thread. onResume runs an empty search,
 * so the list is refilled whenever the pane resumes. Click subscriptions last until onDestroy,
 * search subscriptions only until onDestroyView.
 */
package com.brivarex.chat.fragments.share

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.UserAdapter
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.UserListDiffCallback
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.UserSearchViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo

class UserShareFragment : Fragment() {

    private lateinit var mDialogCallback: ShareDialogCallback
    private lateinit var viewModel: UserSearchViewModel
    private lateinit var userAdapter: UserAdapter

    private val searchDisposables = CompositeDisposable()
    private val clickDisposables = CompositeDisposable()

    override fun onResume() {
        super.onResume()
        // onResume follows onViewCreated, so the result subscription already exists when this
        // empty search answers.
        viewModel.search("")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app))
            .get(UserSearchViewModel::class.java)
        app.diComponent.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater
            .inflate(R.layout.user_share_fragment_layout, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Re-created by the system without a callback: the sheet replaces this pane with a new one.
        if (!::mDialogCallback.isInitialized) return

        requireView().findViewById<ImageView>(R.id.dismissShare)
            .setOnClickListener { mDialogCallback.dismiss() }
        requireView().findViewById<ImageView>(R.id.imgBack)
            .setOnClickListener { mDialogCallback.showConversationList() }


        userAdapter =
            UserAdapter(context!!, viewModel.results).also { adapter ->
                adapter.getClickPublisher()
                    .subscribe {
                        // userAdapter is already assigned when a click arrives, because clicks
                        // only come after setup ends. it indexes userAdapter.getUsers().
                        userAdapter.getUsers()[it].selected = !userAdapter.getUsers()[it].selected
                        adapter.notifyItemChanged(it)
                        // Passes the adapter's whole list, selected entries and unselected ones
                        // alike. The sheet stores it and sets its active type to "User".
                        mDialogCallback.setUsers(userAdapter.getUsers(), "User")
                    }.addTo(clickDisposables)
            }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewUser).adapter = userAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerViewUser).layoutManager =
            GridLayoutManager(context, 5)

        viewModel.searchResultsSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The prompt is hidden on the first result set, including the one from onResume,
                // and nothing here shows it again.
                requireView().findViewById<TextView>(R.id.startTyping).visibility = View.GONE
                if (it.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.noResult).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.noResult).visibility = View.GONE
                }

                // The diff compares the adapter's current users with the new ones before setUsers
                // replaces them. The adapter then gets its own mutable copy of the emitted list.
                DiffUtil.calculateDiff(UserListDiffCallback(userAdapter.getUsers(), it)).also { result ->
                    userAdapter.setUsers(it.toMutableList())
                    result.dispatchUpdatesTo(userAdapter)
                }

            }
            .addTo(searchDisposables)

        setupSearch()


    }


    private fun setupSearch() {
        requireView().findViewById<EditText>(R.id.etSearch)
            .addTextChangedListener(object : TextWatcher {
                // The field's text as it was just before the current edit, captured in
                // beforeTextChanged.
                private var previousText = ""
                override fun afterTextChanged(editable: Editable?) {

                    // Only an unchanged empty text is skipped
                    if (editable.toString() != previousText
                        || editable!!.isNotEmpty()
                    ) {
                        // For example, deleting the only letter of "a" gives "", which differs
                        // from "a", so "" is searched. A later change that leaves the field empty
                        // is skipped. Ending up with the same non-empty text still searches.
                        viewModel.search(editable.toString())
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    previousText = s.toString()
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            })
    }

    override fun onDestroy() {
        // Click subscriptions outlive the view and are released only here.
        clickDisposables.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Disposed with the view because this subscriber calls requireView, which throws once the
        // view is gone.
        searchDisposables.dispose()
        super.onDestroyView()
    }
    companion object {

        /**
         * The callback is set only here. When the system re-creates the fragment it stays unset,
         * and onViewCreated returns early.
         */
        fun newInstance(dialogCallback: ShareDialogCallback) =
            UserShareFragment().apply {

                this.mDialogCallback = dialogCallback

            }

        val userPublisher: PublishProcessor<User2> = PublishProcessor.create()
    }
}
