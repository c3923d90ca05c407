/*
 * Shows a three-column grid of contacts from ContactsViewModel3, lets the user toggle selections
 * by tapping, and reports the result to the hosting context. loadContacts runs through
 * ioMainSingle, and UsersConsumer builds a SuggestAdapter whose PublishProcessor carries tapped
 * indexes to ToggleClickConsumer. That consumer flips each user's selected flag and relabels
 * skipBtn. Clicking skipBtn then reads viewModel.users and calls either onUsersSelected or onSkip.
 * The host must implement FragmentInteractionListener, which onAttach enforces.
 */
package com.brivarex.chat.fragments.friendfinder

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewholders.UserViewHolder
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ContactsViewModel3
import com.crashlytics.android.Crashlytics
import timber.log.Timber
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import kotlinx.android.synthetic.main.fragment_friend_suggest.*
import java.util.ArrayList

class FriendSuggestFragment:BaseFragment() {

    interface FragmentInteractionListener {
        fun onUsersSelected(users:ArrayList<User2>)
        fun onSkip()
    }
    /**
     * Every view holder receives the same selectionSubject, so index events from all cells arrive
     * on one stream.
     */
    class SuggestAdapter(private val context: Context, private val users: List<User2>) : RecyclerView.Adapter<UserViewHolder>(){
        val selectionSubject = PublishProcessor.create<Int>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_contact_light,parent,false)
            return UserViewHolder(view, selectionSubject)
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            holder.bind(users[position])
        }

    }
    // Toggles the tapped user's selection and switches the button text between "next" and "skip"
    private class ToggleClickConsumer(private val fragment: FriendSuggestFragment, private val adapter: SuggestAdapter, private val users: List<User2>) : Consumer<Int> {
        override fun accept(index: Int) {

            // The flag is stored on the User2 object itself, and notifyItemChanged rebinds only
            // that one cell so it can show the new state.
            users[index].selected = !users[index].selected
            adapter.notifyItemChanged(index)

            // Example: select two users, then deselect one, and one is still selected, so the
            // label stays "next"; deselecting the last one restores "skip".
            if (users.filter { it.selected }.size > 0) {
                fragment.skipBtn.text = fragment.getString(R.string.next)
            } else {
                fragment.skipBtn.text = fragment.getString(R.string.skip)
            }


        }

    }
    private class UsersConsumer(private val fragment: FriendSuggestFragment) : Consumer<List<User2>> {
        override fun accept(users: List<User2>) {
            // An empty list leaves the adapter unset and only reveals tvNotFound.
            if (users.isNotEmpty()) {
                val recyclerView = fragment.recyclerView
                // The toggle consumer gets the same list the adapter displays, so an index from a
                // holder refers to the same position in both.
                val adapter = SuggestAdapter(fragment.context!!, users)
                adapter.selectionSubject.subscribe(ToggleClickConsumer(fragment, adapter, users))
                recyclerView.adapter = adapter
            } else {
                fragment.tvNotFound.visibility = View.VISIBLE
            }
        }

    }
    /**
     * Error handler for the load: logs at debug level through Timber and reports the throwable to
     * Crashlytics, showing nothing to the user.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            Timber.d(e)
            Crashlytics.logException(e)
        }
    }
    private lateinit var viewModel : ContactsViewModel3
    /**
     * Holds the load subscription so onDestroyView can cancel it when the view is torn down.
     */
    private var subscription:Disposable?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The context is non-null here because onCreate runs after onAttach.
        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(ContactsViewModel3::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friend_suggest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        recyclerView.layoutManager = GridLayoutManager(context,3)
        subscription = viewModel.loadContacts().ioMainSingle().subscribe(UsersConsumer(this), ErrorLogger)
        // Passes the selected users on, or skips when none are selected
        skipBtn.setOnClickListener {


            // listener!! relies on the fragment still being attached, because onDetach sets
            // listener back to null.
            if (viewModel.users.filter { it.selected }.size > 0) {
                val users = viewModel.users.filter { it.selected }
                listener!!.onUsersSelected(ArrayList(users))
            } else {
                listener!!.onSkip()
            }
        }

        // Throws if the session has no user, since user is force-unwrapped.
        tvHello.text = getString(R.string.welcome_x, viewModel.userSession.user!!.fullName)
    }

    override fun onDestroyView() {
        subscription?.dispose()
        super.onDestroyView()
    }

    /**
     * Set only in onAttach and cleared in onDetach, so it is non-null while the fragment is
     * attached.
     */
    private var listener:FragmentInteractionListener?=null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener){
            listener = context
        }else{

            // Failing here makes a host that lacks the interface crash at attach time, not at the
            // first button click.
            throw RuntimeException((context.toString() + " must implement OnFragmentInteractionListener"))
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
