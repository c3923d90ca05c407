/*
 * Lets the user edit either their username or their bio, chosen by the "EditType" argument: 0
 * selects the username, and any other value selects the bio. onCreate injects dependencies, builds
 * the ProfileViewModel and reads the type. onCreateView and onViewCreated then inflate and wire
 * the matching layout. For a username, each text change passes through a debounced stream that
 * asks the view model whether the name is free and stores the answer in isNameAvailable, which the
 * save button checks before sending a "username" field. The bio path sends a "bio" field with no
 * such check, and both saves push GO_BACK on success or show a toast on failure.
 */
package com.brivarex.chat.fragments.setting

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
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.customviews.PrefixEditText
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ProfileViewModel
import com.google.android.material.textfield.TextInputEditText
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Every view id used below exists in only one of the two layouts, so each lookup must stay inside
 * the branch that matches editType.
 */
class EditUserNameFragment : BaseFragment() {

    /**
     * This fragment only pushes GO_BACK requests into this processor; whatever subscribes to it
     * performs the navigation.
     */
    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (context!!.applicationContext as App).diComponent.inject(this)
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(context!!.applicationContext as App)).get(ProfileViewModel::class.java)
        arguments?.let {
            // If no arguments are given, editType stays -1, which every check below treats as the
            // bio case.
            editType = it.getInt("EditType")
        }
    }

    private fun setupHeader(){
        this.requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }
        // Only 0 gives the username title; -1 or any other value gives the bio title.
        if(editType == 0){
            this.requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.username)
        }else{
            this.requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.bio)

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // editType must already be set by onCreate, which runs before this method, so the layout
        // here matches the wiring in onViewCreated.
        return if(editType == 0)
            inflater.inflate(R.layout.layout_edit_user_name, container, false)
        else
            inflater.inflate(R.layout.layout_edit_bio, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHeader()
        if(editType == 0) {
            // The text is filled in before the TextWatcher below is attached, so this prefill does
            // not start an availability check.
            this.requireView().findViewById<PrefixEditText>(R.id.linkInput)
                .setText(viewModel.userSession.user?.username)
            this.requireView().findViewById<FrameLayout>(R.id.fabUserNameWrapper)
                .setOnClickListener {
                    KeyboardHelper().hideKeyboard(activity!!)
                    val userNameStr =
                        this.requireView().findViewById<PrefixEditText>(R.id.linkInput).text.toString()
                            .trim()
                    // isNameAvailable starts true, so saving the unchanged prefilled name goes
                    // through without a check; a single failed check blocks saving until a later
                    // check succeeds.
                    if (isNameAvailable && userNameStr.isNotEmpty()) {
                        val data = HashMap<String, RequestBody>()
                        val str = userNameStr
                        val nameData =
                            RequestBody.create("text/plain".toMediaTypeOrNull(), str)
                        data["username"] = nameData
                        // doOnSubscribe disables the button and doFinally re-enables it, so a
                        // second tap cannot start another update while one is running.
                        val disposable =
                            viewModel.updateUserData(
                                null,
                                data
                            )
                                .doOnSubscribe { showUserNameLoading() }
                                .doFinally { hideUserNameLoading() }
                                .subscribe({
                                    navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
                                }, {
                                    // The trailing number is passed to Toaster as it stands, and
                                    // its meaning is defined there.
                                    Toaster.show(context!!, getString(R.string.username_update_failed),
                                        3)
                                    timber.log.Timber.e(it)
                                }
                                )
                        // Holding the subscription in disposables lets onDestroyView cancel it if
                        // the view goes away mid-request.
                        disposable.addTo(disposables)
                    }else{
                        // Reached when the trimmed name is empty or the latest availability check
                        // failed.
                        Toaster.show(context!!, getString(R.string.username_validation_not_passed),
                            2)
                    }
                }


            // Checks the availability of the typed username once typing pauses
            Flowable.create<String>(FlowableOnSubscribe { emitter ->
                this@EditUserNameFragment.requireView().findViewById<PrefixEditText>(R.id.linkInput)
                    .addTextChangedListener(object : TextWatcher {
                        // Only afterTextChanged is used; the other two callbacks are required by
                        // TextWatcher.
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        }

                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun afterTextChanged(s: Editable?) {
                            val str = s.toString().trim()
                            // The text is trimmed first, so only inner spaces reach this branch: "
                            // bob" passes, but "bo b" shows the toast.
                            if (str.contains(" ")) {
                                KeyboardHelper().hideKeyboard(activity!!)
                                Toaster.show(context!!, getString(R.string.no_space_allowed),
                                    2)
                                // Sent on, so the check below marks the name unavailable.
                                emitter.onNext(str)
                            } else
                                emitter.onNext(str)
                        }

                    })
            }, BackpressureStrategy.DROP)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { value ->
                    checkDisposables.clear()
                    // Clearing checkDisposables just above cancels the previous check, so only the
                    // newest typed value can set isNameAvailable.
                    if (value.contains(" ")) {
                        // A name containing a space is rejected here without any request, so
                        // checkUsername never sees spaces.
                        isNameAvailable = false
                        return@subscribe
                    }
                    // checkUsername runs on the io scheduler, and its result comes back on the
                    // main thread because the callbacks below touch views.
                    val disposable =
                        viewModel.checkUsername(value)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe {
                                // While a check runs, the spinner replaces the status icon;
                                // doFinally swaps them back whether the check succeeds, fails or
                                // is cancelled.
                                this@EditUserNameFragment.requireView()
                                    .findViewById<ProgressBar>(R.id.linkProgress).visibility =
                                    View.VISIBLE
                                this@EditUserNameFragment.requireView()
                                    .findViewById<ImageView>(R.id.linkStatus).visibility =
                                    View.GONE
                            }
                            .doFinally {
                                this@EditUserNameFragment.requireView()
                                    .findViewById<ProgressBar>(R.id.linkProgress).visibility =
                                    View.GONE
                                this@EditUserNameFragment.requireView()
                                    .findViewById<ImageView>(R.id.linkStatus).visibility =
                                    View.VISIBLE
                            }

                            .subscribe({
                                // Availability is carried by which callback fires: the success
                                // callback means the name is free and shows a green check.
                                isNameAvailable = true
                                this@EditUserNameFragment.requireView()
                                    .findViewById<ImageView>(R.id.linkStatus)
                                    .setImageResource(R.drawable.drawable_check)
                                this@EditUserNameFragment.requireView()
                                    .findViewById<ImageView>(R.id.linkStatus)
                                    .setColorFilter(ContextCompat.getColor(context!!, R.color.colorSuccess))
                            }, {
                                // Any error, including a network failure, counts as taken and
                                // shows a red cross.
                                isNameAvailable = false
                                this@EditUserNameFragment.requireView()
                                    .findViewById<ImageView>(R.id.linkStatus)
                                    .setImageResource(R.drawable.drawable_close)
                                this@EditUserNameFragment.requireView()
                                    .findViewById<ImageView>(R.id.linkStatus)
                                    .setColorFilter(ContextCompat.getColor(context!!, R.color.colorError))
                            })
                    // Adding the check to checkDisposables lets the clear() at the start of the
                    // next debounced value cancel it.
                    disposable.addTo(checkDisposables)
                }.addTo(disposables)

        }else {
            // For the bio, the saved text is not trimmed, unlike the username.
            this.requireView().findViewById<TextInputEditText>(R.id.input_bio)
                .setText(viewModel.userSession.user?.bio)
            this.requireView().findViewById<FrameLayout>(R.id.fabBioWrapper).setOnClickListener {
                KeyboardHelper().hideKeyboard(activity!!)
                val bioStr =
                    this.requireView().findViewById<TextInputEditText>(R.id.input_bio).text.toString()
                // Only a truly empty bio is rejected: "   " is not empty because it is not
                // trimmed, so it is sent as is.
                if (bioStr.isEmpty()) {
                    Toaster.show(context!!, getString(R.string.bio_validation_not_passed),
                        2)
                    return@setOnClickListener
                }
                val data = HashMap<String, RequestBody>()
                val str = bioStr
                val nameData =
                    RequestBody.create("text/plain".toMediaTypeOrNull(), str)
                data["bio"] = nameData
                // This is the same update call as for the username, with only the "bio" part set;
                // success leaves the screen.
                val disposable =
                    viewModel.updateUserData(
                        null,
                        data
                    )
                        .doOnSubscribe { showBioLoading() }
                        .doFinally { hideBioLoading() }
                        .subscribe({
                            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
                        }, {
                            Toaster.show(context!!, getString(R.string.bio_update_failed),
                                3)
                            timber.log.Timber.e(it)

                        })
                disposable.addTo(disposables)
            }
        }
    }



    /**
     * Set in onCreate; every view callback assumes it is already initialised.
     */
    private lateinit var viewModel: ProfileViewModel

    /**
     * Setting isClickable to false after setOnClickListener blocks taps on the wrapper until
     * hideUserNameLoading turns it back on.
     */
    private fun showUserNameLoading(){
        requireView().findViewById<ProgressBar>(R.id.fabUserNameProgress).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.fabUserNameIcon).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.fabUserNameWrapper).isClickable = false
    }
    /**
     * Runs from doFinally, so it also runs when onDestroyView disposes a pending update.
     */
    private fun hideUserNameLoading(){
        requireView().findViewById<ProgressBar>(R.id.fabUserNameProgress).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.fabUserNameIcon).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.fabUserNameWrapper).isClickable = true
    }
    /**
     * This is the bio counterpart of showUserNameLoading, using the ids from the bio layout.
     */
    private fun showBioLoading(){
        requireView().findViewById<ProgressBar>(R.id.fabBioProgress).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.fabBioIcon).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.fabBioWrapper).isClickable = false
    }
    private fun hideBioLoading(){
        // The view may already be gone when the update finishes
        if(view?.findViewById<ProgressBar>(R.id.fabBioProgress) != null) {
            requireView().findViewById<ProgressBar>(R.id.fabBioProgress).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.fabBioIcon).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.fabBioWrapper).isClickable = true
        }
    }
    /**
     * Stays -1 when no argument is supplied, and every check compares it only with 0.
     */
    private var editType = -1
    /**
     * Holds the save requests and the text-watching stream for the life of the current view.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Holds at most the one in-flight availability check, because each new debounced value clears
     * it first.
     */
    private val checkDisposables: CompositeDisposable = CompositeDisposable()
    /**
     * Written only by the check callbacks and read only by the username save button, all on the
     * main thread.
     */
    private var isNameAvailable: Boolean = true

    override fun onDestroyView() {
        // clear() disposes the held subscriptions but keeps both composites usable, so a recreated
        // view can add new ones; this runs before super so the disposal callbacks still find the
        // view.
        checkDisposables.clear()
        disposables.clear()
        super.onDestroyView()
    }
}
