/*
 * Shows a searchable contact list whose rows come from UsersViewModel and turns a tap on a row
 * into a share, an open-conversation or an open-profile request. The view model pushes each new
 * user list through usersSubject. The fragment diffs that list against the adapter's current list
 * and toggles the start-typing and no-result labels. A host drives it by calling search with each
 * query and showPlaceholder to go back to the hint. The mode is fixed by the arguments set in
 * newInstance: "Share" wins over startChat, and otherwise taps open a profile.
 */
package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ContactListAdapter
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.Message
import com.brivarex.chat.fragments.share.UserShareFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.NavEvent.OPEN_CONVERSATION
import com.brivarex.chat.helpers.NavigationRequest.NavEvent.OPEN_PROFILE
import com.brivarex.chat.helpers.UserListDiffCallback
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.UsersViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo

@SuppressLint("CheckResult")
class ContactSearchFragment: BaseFragment(){

    /**
     * When true, and attachType is not "Share", a tap builds a single conversation instead of
     * opening the profile.
     */
    private var startChat: Boolean = false
    private var attachType: String = ""

    /**
     * Receives conversation and profile requests; it must be assigned before any non-share tap, or
     * the onNext call throws for an uninitialized lateinit property.
     */
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    private lateinit var viewModel: UsersViewModel
    private lateinit var contactAdapter: ContactListAdapter

    private val searchDisposables = CompositeDisposable()
    private val clickDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = (context!!.applicationContext as App)
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(application)).get(UsersViewModel::class.java)

        application.diComponent.inject(this)

        // Without arguments both fields keep their defaults, so taps open profiles; the !! relies
        // on newInstance always putting the type string.
        arguments?.let {
            startChat = it.getBoolean(START_CHAT)
            attachType = it.getString(ARG_PARAM2)!!
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = context!!

        contactAdapter = ContactListAdapter(context, viewModel.users, viewModel.userSession.user!!.userId)
        requireView().findViewById<RecyclerView>(R.id.recentRecyclerView).adapter = contactAdapter
        requireView().findViewById<RecyclerView>(R.id.recentRecyclerView).layoutManager = LinearLayoutManager(context)

        viewModel.usersSubject.observeOn(AndroidSchedulers.mainThread()).subscribe {users ->
            requireView().findViewById<TextView>(R.id.startTyping).visibility = View.GONE

            if(users.isEmpty()){
                requireView().findViewById<TextView>(R.id.noResult).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.noResult).visibility = View.GONE
            }

            // The diff is computed before contacts is replaced because the callback compares the
            // old list with the new one, and updates are dispatched only after the swap so
            // rebinding reads the new rows.
            val diffCallback = UserListDiffCallback(contactAdapter.contacts, users)
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            contactAdapter.contacts = users
            diffResult.dispatchUpdatesTo(contactAdapter)
        }.addTo(searchDisposables)

        contactAdapter.clickPublisher.subscribe {
            // it is the tapped adapter position, looked up in the list last set by the
            // usersSubject handler.
            val user = contactAdapter.contacts[it]

            if(attachType == "Share"){
                UserShareFragment.userPublisher.onNext(user)
            }
            else if(startChat){
                // The conversation id is built from the signed-in user's id and the tapped user's
                // id, and the tapped user is also passed in as target.
                val conversation = Conversation(
                    Message.buildConversationId(viewModel.userSession.user!!.userId, user.userId),
                    "single",
                    user.userId,
                    viewModel.userSession.user!!.userId,
                    user.fullName,
                    user.photo,
                    target = user
                )
                navEvents.onNext(NavigationRequest(OPEN_CONVERSATION,conversation))
            }else{
                navEvents.onNext(NavigationRequest(OPEN_PROFILE, user))
            }
        }
        // Loading starts after both subscriptions exist, so the first list reaches the handler
        // above.
        viewModel.loadAllUsers()
    }

    fun search(query: String){
        viewModel.searchUsers(query)
    }

    fun showPlaceholder(){
        requireView().findViewById<TextView>(R.id.startTyping).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.noResult).visibility = View.GONE
        // The label state set here holds until the next list arrives from usersSubject, whose
        // handler hides startTyping again.
        viewModel.resetUsers()
    }
    
    override fun onDetach() {
        clickDisposables.clear()
        super.onDetach()
    }

    override fun onDestroyView() {
        // Cleared together with the view, since the handler calls requireView and would throw once
        // the view is gone.
        searchDisposables.clear()
        super.onDestroyView()
    }
    
    companion object Factory{
        /**
         * type defaults to an empty string, which is not "Share", so only startChat then decides
         * between conversation and profile.
         */
        fun newInstance(startChat: Boolean, type: String = ""): ContactSearchFragment{
            val fragment = ContactSearchFragment()
            val args = Bundle()
            args.putBoolean(START_CHAT, startChat)
            args.putString(ARG_PARAM2, type)

            fragment.arguments = args
            return fragment
        }

        private const val START_CHAT = "start_chat"
        private const val ARG_PARAM2 = "is_attach"
    }
}
