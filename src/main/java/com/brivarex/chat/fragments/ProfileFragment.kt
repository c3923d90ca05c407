/*
 * Shows another user's profile and lets the signed-in user message them, block or unblock them,
 * and add or remove them as a contact. The user comes from the fragment arguments in onCreate.
 * onViewCreated fills the header and fields, then starts async queries whose answers reveal and
 * label the block and contact buttons, and subscribes to a presence stream that keeps the status
 * line current. Every subscription goes into one CompositeDisposable that is cleared in
 * onDestroyView. Navigation is never done here directly: each action pushes a NavigationRequest
 * onto navEvents.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.timeAgo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.dialogs.MessageDialog
import com.brivarex.chat.helpers.dialogs.WaitDialog
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ContactViewModel2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor

class ProfileFragment : BaseFragment() {
    /**
     * Holds every subscription this fragment starts. It is cleared, not disposed, in
     * onDestroyView, so it stays usable if the view is created again.
     */
    private val disposables = CompositeDisposable()
    private lateinit var viewModel: ContactViewModel2
    /**
     * Lateinit: it must be assigned before the back button, photo or shared-media tap fires, or
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var navEvents: PublishProcessor<NavigationRequest>
    /**
     * The profile shown; it stays an empty User2 unless the arguments carry one under "user".
     */
    private var user: User2 = User2()
    /**
     * Last known block state: false until isUserBlocked answers, and flipped only after a block or
     * unblock call succeeds.
     */
    private var blocked: Boolean = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // context!! and the cast require the fragment to be attached and the application object to
        // be an App.
        val app = context!!.applicationContext as App
        app.diComponent.inject(this)

        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app))
            .get(ContactViewModel2::class.java)

        // A missing bundle, or a missing or null "user" entry, keeps the empty default.
        arguments?.let {
            //get to user
            user = it.getParcelable("user") ?: user
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(2131558552, group, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The header and static fields come first; bindProfile also starts the block and contact
        // queries.
        setupHeader(view)
        bindProfile()

        // Only received PresenceEvents of this profile's user pass the filters, so the cast after
        // the first cannot fail. Delivery
        // is on the main thread because the handler writes to a view.
        val statusDisposable = viewModel.socketServiceEvents
            .filter(ReceivedMessageFilter)
            .map(ReceivedMessageCast)
            .filter { it.userId == user.userId }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                requireView().findViewById<StyledTextView>(R.id.status_profile).text = if (event.status == 0)
                    // A status of 0 shows a last-seen text built from timeAgo(event.lastSeen); any
                    // other status shows a fixed string.
                    getString(2131886412, timeAgo(context!!, event.lastSeen))
                else
                    getString(2131886514)
            }
        disposables.add(statusDisposable)
        // Asked once the answer is listened for, so a quick answer isn't missed.
        viewModel.notifyUserEvent(user.userId)

    }

    private fun setupHeader(view: View) {
        view.findViewById<TextView>(R.id.tvTitle)
            .setText(2131886569)

        // requireView() succeeds here because onViewCreated runs only after onCreateView has
        // returned the view.
        requireView().findViewById<ImageView>(R.id.backBtn)
            .setOnClickListener {
                navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
            }
    }

    private fun bindProfile() {
        // A local copy, so the click lambdas below all capture this same User2 even if the field
        // is reassigned later.
        val user = this.user
        val img = requireView().findViewById<ImageView>(R.id.profile_pic)
        img.loadAvatar(user.photo, user.fullName, user.userId)

        requireView().findViewById<StyledTextView>(R.id.name_profile).text =
            user.fullName

        requireView().findViewById<StyledTextView>(R.id.userName).text =
            if (user.username.isNotEmpty()) user.username else getString(2131886497)
        requireView().findViewById<StyledTextView>(R.id.bio).text =
            if (user.bio.isNotEmpty()) user.bio else getString(2131886497)
        requireView().findViewById<StyledTextView>(R.id.phone).text =
            if (user.phone.isNotEmpty()) user.phone else getString(2131886497)


        requireView().findViewById<ImageView>(R.id.send_message)
            .setOnClickListener {
                openConversation()
            }


        // The block button is made visible and labelled only once this answers. An error goes only
        // to ErrorLogger and leaves the button as it was.
        val disposable = viewModel.isUserBlocked(user.userId).ioMainSingle()
            .subscribe({
                requireView().findViewById<TextView>(R.id.blockUser).visibility =
                    View.VISIBLE
                blocked = it
                updateBlockText()
            }, ErrorLogger)
        disposables.add(disposable)

        // One dialog shared by the block and contact actions. doOnSubscribe shows it, and
        // doFinally hides it on success, on error or on disposal.
        val waitDialog =
            WaitDialog(context!!)
        requireView().findViewById<TextView>(R.id.blockUser).setOnClickListener {
            // The branch follows the current flag. For example, blocked is true, so unblockUser
            // runs; on success blocked becomes false and the label switches.
            val operation =
                (if (blocked) viewModel.unblockUser(
                        user.userId
                    ) else viewModel.blockUser(user.userId)).ioMainCompletable()
                    .doOnSubscribe { waitDialog.show() }
                    .doFinally { waitDialog.dismiss() }
                    .subscribe({
                        //success
                        blocked = !blocked
                        // The flag is flipped first, so setUserBlocked receives the new state.
                        viewModel.setUserBlocked(user, blocked)
                        updateBlockText()
                    }, {
                        //fail
                        MessageDialog(context!!, getString(R.string.block_failed), getString(R.string.block_failed_desc)).show()
                    })
            disposables.add(operation)
        }


        requireView().findViewById<TextView>(R.id.contactBtn).setOnClickListener {
            // The tag holds the Boolean stored by the isInMyContacts result below: true removes
            // the contact, false adds it. On success the button is hidden, not relabelled.
            val contacted = it.tag as Boolean
            val operation = (if (contacted) viewModel.removeContact(user.userId) else viewModel.addContact(user)).ioMainCompletable().doOnSubscribe { waitDialog.show() }
                .doFinally { waitDialog.dismiss() }
                .subscribe({
                    //success
                    requireView().findViewById<TextView>(R.id.contactBtn).visibility = View.GONE
                }, {
                    //fail
                    timber.log.Timber.d(it)
                    MessageDialog(context!!, getString(R.string.operation_failed), getString(R.string.operation_failed_desc)).show()
                })
            disposables.add(operation)
        }

        // The result sets the tag that the click handler reads, and it picks the label and colour
        // pair for the contact and non-contact cases.
        val checkcontact = viewModel.isInMyContacts(user.userId).ioMainSingle()
            .subscribe({
                requireView().findViewById<TextView>(R.id.contactBtn).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.contactBtn)
                    .setTag(it)
                if (it) {
                    requireView().findViewById<TextView>(R.id.contactBtn)
                        .setText(2131886590)
                    requireView().findViewById<TextView>(R.id.contactBtn)
                        .setTextColor(context!!.resources.getColor(2131100001))
                } else {
                    requireView().findViewById<TextView>(R.id.contactBtn)
                        .setText(2131886129)
                    requireView().findViewById<TextView>(R.id.contactBtn)
                        .setTextColor(context!!.resources.getColor(2131099800))
                }
            }, ErrorLogger2)
        disposables.add(checkcontact)

        requireView().findViewById<ImageView>(R.id.profile_pic)
            .setOnClickListener {
                // The photo tap and the shared-media tap both pass the profile's userId with the
                // request.
                navEvents.onNext(
                    NavigationRequest(NavigationRequest.NavEvent.OPEN_USER_PHOTOS, user.userId)
                )
            }

        requireView().findViewById<TextView>(R.id.sharedMediaBtn)
            .setOnClickListener {
                navEvents.onNext(
                    NavigationRequest(
                        NavigationRequest.NavEvent.OPEN_USER_SHARED_MEDIA,
                        user.userId
                    )
                )
            }

    }

    private fun updateBlockText() {
        // The label depends only on the flag, so this must run after every change to blocked.
        if (blocked)
            requireView().findViewById<TextView>(R.id.blockUser)
                .setText(2131886673)
        else
            requireView().findViewById<TextView>(R.id.blockUser)
                .setText(2131886161)
    }

    private fun openConversation() {
        // The thread id comes from Message.buildConversationId with the signed-in user's id and
        // this profile's id. userSession.user must be non-null, or the !! throws.
        navEvents.onNext(
            NavigationRequest(
                NavigationRequest.NavEvent.OPEN_CONVERSATION, Conversation(
                    thread = Message.buildConversationId(
                        viewModel.userSession.user!!.userId,
                        user.userId
                    ),
                    type = "single",
                    targetId = user.userId,
                    ownerId = viewModel.userSession.user!!.userId,
                    targetName = user.fullName,
                    targetPhoto = user.photo,
                    target = user
                )
            )
        )
    }

    override fun onDestroyView() {
        // Clearing before super stops pending callbacks, which call requireView(), from running
        // once the view is gone.
        disposables.clear()
        super.onDestroyView()
    }
}
