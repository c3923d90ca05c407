/*
 * Builds a channel's details screen: bio, username, a notification toggle, an admin-only section,
 * and delete and add-member actions. onCreate reads the thread id and injects navEvents through
 * the app's DI component before creating the view model. onViewCreated calls loadConversation and
 * reads viewModel.conversation straight afterwards, so the screen relies on that call having
 * filled it. Leaving the screen is done by publishing a NavigationRequest on the injected
 * processor, not by fragment transactions here. Toggle results return through updateNotifyIcon,
 * which keeps the icon and subtitle in step.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.ioMainSingle
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

class ChannelInfoFragment:BaseFragment() {
    /**
     * Filled by app.diComponent.inject(this) in onCreate. Using it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>
    private lateinit var viewModel: ConversationInfoViewModel
    private lateinit var thread:String
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { thread = it.getString("thread")!! }
        val app = requireContext().applicationContext as App
        // Runs before the view model is created and before any click handler can publish on
        // navEvents.
        app.diComponent.inject(this)
        viewModel = ViewModelProviders.of(this,AppViewModelFactory(app)).get(ConversationInfoViewModel::class.java)
    }

    companion object{
        fun newInstance(thread:String):ChannelInfoFragment{
            val instance = ChannelInfoFragment()
            instance.thread = thread
            instance.arguments = Bundle().apply { putString("thread", thread) }
            return instance
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       return inflater.inflate(R.layout.fragment_channel_info,container,false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // conversation is read immediately after this call, and the !! on the next checks throws
        // if it is still null.
        viewModel.loadConversation(thread)
        viewModel.conversation?.let {
            // An empty description or username shows str_empty_field instead. For example, a
            // description of "" displays the placeholder, while any non-empty text is shown as it
            // is.
            requireView().findViewById<StyledTextView>(R.id.tvBio).text = if (it.description.length>0) it.description else getString(R.string.str_empty_field)
            requireView().findViewById<StyledTextView>(R.id.tvUsername).text = if (it.username.length>0) it.username else getString(R.string.str_empty_field)
        }
        // Any accessLevel other than the exact string "member" reveals the admin section. Nothing
        // here hides it again.
        if (viewModel.conversation!!.accessLevel != "member"){
            requireView().findViewById<ConstraintLayout>(R.id.consAdminWrapper).visibility = View.VISIBLE
        }
        // The initial state comes from the stored isEnabled. Later taps use the Boolean that
        // saveConversationSettings emits.
        updateNotifyIcon(viewModel.conversation!!.isEnabled)

        requireView().findViewById<View>(R.id.viewChannelNotify).setOnClickListener {
            // Each tap starts a new save. The icon changes only when the save emits, so after an
            // error it keeps its previous state and the error is logged.
            disposables.add(
                viewModel.saveConversationSettings().ioMainSingle()
                    .subscribe({
                        updateNotifyIcon(it)
                    },{
                        timber.log.Timber.e(it)
                    })
            )

        }

        requireView().findViewById<View>(R.id.viewDeleteChannel).setOnClickListener {
            // The lambda given to ConfirmDialog starts the deletion. On success it publishes
            // OPEN_MAIN to leave this screen.
            ConfirmDialog(requireContext(),getString(R.string.delete_conversation),getString(R.string.delete_conversation_question),{
                viewModel.deleteChannel().ioMainCompletable()
                    .subscribe({
                        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_MAIN))
                    },{
                        // On failure a toast is shown and the error is logged, and the screen
                        // stays open.
                        Toaster.show(requireContext(),getString(R.string.failed_removing_channel),3)
                        timber.log.Timber.d(it,"failed removing channel")
                    })
            }).show()

        }

        requireView().findViewById<View>(R.id.viewAddMember).setOnClickListener {
            // Sends this thread id with the request so that the handler knows which channel to
            // open.
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_CHANNEL_MEMBER_MANAGEMENT,thread))
        }
    }

    /**
     * Sets the image and subtitle together from the same flag, so both always agree.
     */
    private fun updateNotifyIcon(isEnabled:Boolean){
        if (isEnabled){
            requireView().findViewById<ImageView>(R.id.imgNotify).setImageResource(R.drawable.ic_toggle_on)
        }else{
            requireView().findViewById<ImageView>(R.id.imgNotify).setImageResource(R.drawable.ic_toggle_off)
        }
        requireView().findViewById<StyledTextView>(R.id.tvNotifySubtitle).text = getString(if (isEnabled) R.string.str_notify_on else R.string.str_notify_off)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears every pending toggle save, so none calls updateNotifyIcon on the view after it is
        // destroyed.
        disposables.clear()
    }
}
