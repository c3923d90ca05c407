/*
 * Runs the final step of creating a channel. The name, description, optional photo and member list
 * come in through the fragment arguments; the user picks public or private and may type a link
 * before submitting. Each edit of the link goes from a TextWatcher into a Flowable that is
 * debounced by 500 ms, and every value that settles starts checkChannelLink, whose result sets
 * linkValid and the status icon. The submit handler reads linkValid, then calls createChannel and,
 * on success, openConversation. Every subscription belongs to viewDisposables, which is cleared in
 * onDestroyView, so no callback touches a destroyed view.
 */
package com.brivarex.chat.fragments.chgr

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.customviews.PrefixEditText
import com.brivarex.chat.helpers.dialogs.MessageDialog
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ChannelViewModel
import com.crashlytics.android.Crashlytics
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ChannelDetailsFragment : BaseFragment(), View.OnClickListener {

    /**
     * Scoped to this fragment and built through AppViewModelFactory, which is given the
     * application context cast to App.
     */
    lateinit var viewModel: ChannelViewModel

    private lateinit var channelName: String
    private lateinit var channelDesc: String
    private var channelPhoto: String? = null
    /**
     * Holds the result of the last check that finished, not of the text now shown, and is written
     * only from main-thread callbacks.
     */
    private var linkValid: Boolean = false
    private lateinit var users: ArrayList<User2>
    private val viewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appViewModelFactory = AppViewModelFactory(requireContext().applicationContext as App)
        viewModel = ViewModelProviders.of(this, appViewModelFactory)[ChannelViewModel::class.java]

        // The arguments must carry "name", "desc" and "users", because each of them is unwrapped
        // with !! and a missing one throws.
        arguments?.run {
            channelName = getString("name")!!
            channelDesc = getString("desc")!!
            // The photo is optional and stays null when the argument is absent.
            channelPhoto = getString("photo")
            users = getParcelableArrayList("users")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_channel_details, container, false)
    }

    override fun onDestroyView() {
        viewDisposables.clear()
        super.onDestroyView()
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar()

        // The two buttons are made mutually exclusive by hand: checking one unchecks the other.
        // The resulting unchecked event fails the isChecked test, so the two listeners cannot
        // loop.
        requireView().findViewById<RadioButton>(R.id.publicChkBtn)
                .setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        val privateChkBtn = requireView().findViewById<RadioButton>(R.id.privateChkBtn)
                        privateChkBtn.isChecked = false
                    }
                }

        requireView().findViewById<RadioButton>(R.id.privateChkBtn)
                .setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        val publicChkBtn = requireView().findViewById<RadioButton>(R.id.publicChkBtn)
                        publicChkBtn.isChecked = false
                    }
                }

        /*Set Channel Photo, etc...*/
        GlideApp.with(this).load(channelPhoto).applyRoundedDrawable(dpToPx(10)).into(requireView().findViewById<ImageView>(R.id.imgChannelPhoto))
        // Only the displayed name is trimmed; createChannel later receives channelName exactly as
        // it was passed in.
        requireView().findViewById<TextView>(R.id.tvChannelName).text = channelName.trim()

        // The titles and descriptions act as larger tap targets for their radio buttons, through
        // onClick.
        requireView().findViewById<TextView>(R.id.publicChannelTitle).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.publicChannelDesc).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.privateChannelTitle).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.privateChannelDesc).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fabWrapper).setOnClickListener(this)

        /*Attach TextWatcher to Channel Link*/
        val disposable: CompositeDisposable = CompositeDisposable()
        // The inner composite holds at most the one check in flight, and nesting it in
        // viewDisposables disposes that check along with the view.
        viewDisposables.add(disposable)
        // With DROP, text values that arrive while downstream has no outstanding demand are
        // discarded instead of buffered.
        Flowable.create(FlowableOnSubscribe<String> {
            requireView().findViewById<PrefixEditText>(R.id.linkInput)
                    .addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            // Because of the trim, only spaces inside the link count; "my link" is
                            // flagged, but a trailing space is not.
                            val link = s.toString().trim()
                            if (link.contains(" ")) {
                                //Channel link cannot contain space
                                KeyboardHelper().hideKeyboard(requireActivity())
                                Toaster.show(requireContext(), getString(R.string.no_space_allowed), 2)
                                // The value is emitted even when it contains a space, so the
                                // subscriber below can mark the link invalid.
                                it.onNext(link)
                            } else {
                                it.onNext(link)
                            }
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        }
                    })
        }, BackpressureStrategy.DROP)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Debounce means typing "abc" quickly produces a single value, "abc", 500 ms
                    // after the last keystroke. Clearing first cancels any older check, so a slow
                    // reply for stale text cannot overwrite the status for newer text.
                    disposable.clear()
                    // A link with a space is rejected locally, with no request, and the status
                    // icon keeps whatever it last showed.
                    if (it.contains(" ")) {
                        linkValid = false
                        return@subscribe
                    }
                    // An empty link has no space, so it is also sent to checkChannelLink; onClick
                    // ignores linkValid when the field is empty.
                    viewModel
                            .checkChannelLink(it)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe {
                                // While the request runs, the spinner takes the place of the
                                // status icon.
                                requireView().findViewById<ProgressBar>(R.id.linkProgress).visibility = View.VISIBLE
                                requireView().findViewById<ImageView>(R.id.linkStatus).visibility = View.GONE
                            }
                            .doFinally {
                                // doFinally also runs when clear() disposes the check, so the
                                // spinner never stays stuck after a newer value arrives.
                                requireView().findViewById<ProgressBar>(R.id.linkProgress).visibility = View.GONE
                                requireView().findViewById<ImageView>(R.id.linkStatus).visibility = View.VISIBLE
                            }
                            .subscribe(
                                    Action {
                                        // Completion counts as a valid link. Any error, including
                                        // a network failure, lands in the Consumer below and marks
                                        // the link invalid.
                                        linkValid = true
                                        requireView().findViewById<ImageView>(R.id.linkStatus).setImageResource(R.drawable.ic_check_circle)
                                        requireView().findViewById<ImageView>(R.id.linkStatus).setColorFilter(ContextCompat.getColor(requireContext(), R.color.main_color))
                                    }, Consumer {
                                linkValid = false
                                requireView().findViewById<ImageView>(R.id.linkStatus).setImageResource(R.drawable.ic_error)
                                requireView().findViewById<ImageView>(R.id.linkStatus).setColorFilter(ContextCompat.getColor(requireContext(), R.color.red_400))
                            }
                            )
                            .addTo(disposable)
                }.addTo(viewDisposables)
    }

    private fun setupToolbar() {
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            // Navigation is handed to the view model's navEvents subject instead of being done
            // here.
            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }
        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.title_new_channel)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.publicChannelTitle, R.id.publicChannelDesc -> {
                requireView().findViewById<RadioButton>(R.id.publicChkBtn).isChecked = true
            }

            R.id.privateChannelTitle, R.id.privateChannelDesc -> {
                requireView().findViewById<RadioButton>(R.id.privateChkBtn).isChecked = true
            }
            R.id.fabWrapper -> {
                val keyboardHelper = KeyboardHelper()
                keyboardHelper.hideKeyboard(requireActivity())

                // Neither option selected blocks submission; because of the mutual exclusion
                // above, at most one can be checked.
                if (!requireView().findViewById<RadioButton>(R.id.privateChkBtn).isChecked && !requireView().findViewById<RadioButton>(R.id.publicChkBtn).isChecked) {
                    Toaster.show(requireContext(), getString(R.string.please_selece_public_private), 2)
                    return
                }

                // The link gate applies only when the field has text, so an empty link goes
                // through regardless of linkValid.
                if (!linkValid && requireView().findViewById<PrefixEditText>(R.id.linkInput).length() > 0) {
                    Toaster.show(requireContext(), getString(R.string.channel_link_validation_not_passed), 2)
                    return
                }

                //proceed
                val isPublic: Boolean = requireView().findViewById<RadioButton>(R.id.publicChkBtn).isChecked
                // The raw field text is sent, not the trimmed value that was validated.
                val link = requireView().findViewById<PrefixEditText>(R.id.linkInput).text.toString()

                // doOnSubscribe swaps the FAB icon for a spinner and doFinally swaps it back,
                // whether creation succeeds or fails; on success the icon is first changed to a
                // check mark.
                viewModel.createChannel(channelName, channelDesc, channelPhoto, isPublic, link, users).ioMainSingle()
                        .doOnSubscribe {
                            /*Show Loading*/
                            requireView().findViewById<ImageView>(R.id.fabIcon).visibility = View.GONE
                            requireView().findViewById<ProgressBar>(R.id.fabProgress).visibility = View.VISIBLE
                        }.doFinally {
                            /*Hide Loading*/
                            requireView().findViewById<ImageView>(R.id.fabIcon).visibility = View.VISIBLE
                            requireView().findViewById<ProgressBar>(R.id.fabProgress).visibility = View.GONE
                        }
                        .doOnSuccess {
                            /*Change Icon*/
                            requireView().findViewById<ImageView>(R.id.fabIcon).setImageResource(R.drawable.ic_check)
                        }
                        .subscribe({
                            // The one-second delay keeps the check mark visible before
                            // openConversation navigates away with the created result. Since the
                            // delay sits in viewDisposables, leaving the view cancels that
                            // navigation.
                            Single
                                    .just(1)
                                    .delay(1, TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe { t: Int? ->
                                        /*Open & Navigate Chat*/
                                        viewModel.openConversation(it)
                                    }.addTo(viewDisposables)
                        }, {
                            // A failure is logged to Timber and Crashlytics and then shown in a
                            // dialog; the user stays on this screen and can submit again.
                            timber.log.Timber.d(it)
                            Crashlytics.logException(it)
                            MessageDialog(requireContext(), content = getString(R.string.channel_create_failed)).show()
                        }).addTo(viewDisposables)
            }
        }
    }
}
