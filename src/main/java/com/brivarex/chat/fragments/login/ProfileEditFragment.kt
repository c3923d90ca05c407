/*
 * Drives a two-step profile setup screen. Step 1 sends the first name, last name, bio, stored
 * birthday and an optional cropped photo through SettingsViewModel.updateUserData. Step 2 sends
 * the notification and visibility switches through updateSettings, then asks the host to open the
 * friend finder. The step field decides which request the single arrow button fires. On success,
 * uploadProfile moves step from 1 to 2 while fading the info panel out and sliding the settings
 * panel in. The photo goes from FilePickerActivity to the cropper, and onActivityResult stores the
 * cropped path that uploadProfile later reads.
 */
package com.brivarex.chat.fragments.login

import com.brivarex.chat.helpers.getDimenOffset
import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.screenSize
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.SettingsViewModel
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.filepicker.cropper.CropImage
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.AnimatorEndListener
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.persistence.AuthNavigator
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.util.HashMap

/**
 * Bundle keys for the sign-in mode and the initial first name. newInstance writes them and
 * onCreate reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ProfileEditFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProfileEditFragment : BaseFragment() {
    /**
     * Host activity, captured in onAttach and cleared in onDestroy. The settings success handler
     * calls it with !!.
     */
    private var callback: AuthNavigator? = null
    private lateinit var viewModel: SettingsViewModel
    /**
     * Holds the profile and settings subscriptions so they can be dropped together when the view
     * or the fragment goes away.
     */
    private var disposables = CompositeDisposable()

    /**
     * 1 while the profile form is shown, 2 once updateUserData has succeeded. The arrow button's
     * when picks the request from it, and any other value does nothing.
     */
    private var step = 1
    /**
     * Not reassigned anywhere in this class, so updateSettings receives this value as its privacy
     * argument.
     */
    private var privacy = "everybody"

    /**
     * Local path of the cropped photo, filled in onActivityResult. uploadProfile only attaches a
     * photo if a file exists at this path.
     */
    private var photoPath = ""
    private var firstName = ""
    private var lastName = ""
    private var bio = ""

    /**
     * Sign-in mode and prefilled first name from the arguments. mode also sets the wording of the
     * contact switch and is passed to updateSettings.
     */
    private var mode = ""
    private var name = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The view model is obtained in onAttach through the app-wide factory, so it is ready
        // before onViewCreated wires the buttons.
        val app = activity!!.application as App
        viewModel = ViewModelProviders.of(this,AppViewModelFactory(app)).get(SettingsViewModel::class.java)

        if (context is AuthNavigator) {
            callback = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always puts both keys, so the !! reads hold for instances made there. With
        // no arguments, both fields stay empty.
        arguments?.let {
            mode = it.getString(ARG_PARAM1)!!
            name = it.getString(ARG_PARAM2)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the picture opens the picker. Its result comes back through onActivityResult
        // under FilePickerActivity.REQUEST_CODE.
        requireView()!!.findViewById<ImageView>(R.id.input_profilePic).setOnClickListener {
            FilePickerActivity.open(this@ProfileEditFragment, isIntent = true)
        }

        val input_name = requireView().findViewById<TextInputEditText>(R.id.input_name)
        // Prefills the first-name field with the trimmed name, e.g. " Ann " shows as "Ann".
        input_name.setText(name.trim())

        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext).setOnClickListener {
            KeyboardHelper().hideKeyboard(activity!!)

            when(step){
                1->{submitProfile()}
                2->{
                    // Switch states are read at tap time, so the values sent are whatever the user
                    // set on the now visible settings panel.
                    val sendNotifySwitch = requireView().findViewById<Switch>(R.id.sendNotifySwitch)
                    val sendNotify = sendNotifySwitch.isChecked
                    val showContactSwitch = requireView().findViewById<Switch>(R.id.showContactSwitch)
                    val showContact = showContactSwitch.isChecked
                    val showInSearchSwitch = requireView().findViewById<Switch>(R.id.showInSearchSwitch)
                    val showContactIn = showInSearchSwitch.isChecked

                    val observable = viewModel.updateSettings(mode, sendNotify, showContact, showContactIn, privacy)

                    // The button is disabled with a spinner while the request runs and restored in
                    // doFinally whether it completes or fails. Errors are only logged, so the user
                    // stays on step 2 and can tap again.
                    observable.ioMainCompletable()
                        .doOnSubscribe { showProgress() }
                        .doFinally { hideProgress() }
                        .subscribe(Action {
                            callback!!.openFriendFinder()
                        }, Consumer { error ->
                            timber.log.Timber.d(error)
                        }).addTo(disposables)
                }
            }
        }

        // For email and google modes, the contact switch shows the verify_phone title and a
        // different description. Other modes keep the layout's text.
        if (mode == "email" || mode == "google"){
            val showContactTitle = requireView().findViewById<TextView>(R.id.showContactTitle)
            showContactTitle.text = getString(R.string.verify_phone)
            val showContactDesc = requireView().findViewById<TextView>(R.id.showContactDesc)
            showContactDesc.text = getString(R.string.our_skynet_doesnt_work)
        }

        val settingsWrapper = requireView().findViewById<View>(R.id.settingsWrapper)
        // Moves the settings panel one screen height below its place (e.g. 1920 px on a 1920 px
        // tall screen) until uploadProfile slides it back to 0.
        settingsWrapper.translationY = screenSize(context!!).height.toFloat()
    }

    private fun submitProfile() {
        val input_name = requireView().findViewById<TextInputEditText>(R.id.input_name)
        firstName = input_name.text.toString()

        val input_lastName = requireView().findViewById<TextInputEditText>(R.id.input_lastName)
        lastName = input_lastName.text.toString()

        val input_bio = requireView().findViewById<TextInputEditText>(R.id.input_bio)
        bio = input_bio.text.toString()

        // Validation blocks only when both names are blank. In that case both fields get an error
        // and a toast is shown; one name alone is enough to continue.
        if (firstName.trim().isEmpty() && lastName.trim().isEmpty()) {
            if (firstName.trim().isEmpty()) {
                val input_name = requireView().findViewById<TextInputEditText>(R.id.input_name)
                input_name.error = getString(R.string.enter_first_name)
            }

            if (lastName.trim().isEmpty()) {
                val input_lastName = requireView().findViewById<TextInputEditText>(R.id.input_lastName)
                input_lastName.error = getString(R.string.enter_last_name)
            }

            Toaster.show(context!!, getString(R.string.enter_first_name_or_last_name), 2)
            return
        }

        uploadProfile()
    }

    @SuppressLint("CheckResult")
    private fun uploadProfile() {
        // The photo part stays null unless a file exists at photoPath, so the profile can be saved
        // without a picture.
        val file = File(photoPath)
        var body: MultipartBody.Part? = null

        if (file.exists()) {
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            body = MultipartBody.Part.createFormData("photo", file.name, requestFile)
        }

        // Each text value is sent as its own plain-text multipart part, keyed by its form field
        // name.
        val data = HashMap<String, RequestBody>()
        data["first_name"] = RequestBody.create("text/plain".toMediaTypeOrNull(), firstName)
        // The form has no birthday, so the one the server already has (in seconds) is sent back.
        data["birthday"] = RequestBody.create("text/plain".toMediaTypeOrNull(), viewModel.userSession.user!!.birthday.toString())
        data["last_name"] = RequestBody.create("text/plain".toMediaTypeOrNull(), lastName)
        data["bio"] = RequestBody.create("text/plain".toMediaTypeOrNull(), bio)

        // On success, the info panel fades out over 500 ms and is set GONE when the fade ends,
        // while the settings panel slides up from its offset. step then becomes 2, so the next tap
        // saves settings. On failure a toast is shown, step stays 1 and the form can be sent
        // again.
        viewModel.updateUserData(body, data)
            .doOnSubscribe { showProgress() }
            .doFinally { hideProgress() }
            .subscribe( { _ ->
                hideProgress()

                val infoWrapper = requireView().findViewById<View>(R.id.infoWrapper)
                infoWrapper.animate().alpha(0f)
                    .setListener(object :AnimatorEndListener(){
                        override fun onAnimationEnd(animator: Animator) {
                            val infoWrapper = requireView().findViewById<View>(R.id.infoWrapper)
                            infoWrapper.visibility = View.GONE
                        }
                    })
                    .setDuration(500)
                    .interpolator = AccelerateDecelerateInterpolator()

                val settingsWrapper = requireView().findViewById<View>(R.id.settingsWrapper)
                settingsWrapper.animate()
                    .translationY(0f)
                    .setDuration(500)
                    .interpolator = AccelerateDecelerateInterpolator()

                step = 2
            }, { error ->
                Toaster.show(context!!, getString(R.string.profile_update_failed), 3)
                timber.log.Timber.e(error)
            }).addTo(disposables)
    }

    /**
     * Removes the arrow icon (resource 0) and disables the button, so a second request cannot
     * start while one is running. hideProgress restores both.
     */
    private fun showProgress(){
        val btn_progressBar = requireView().findViewById<ProgressBar>(R.id.btn_progressBar)
        btn_progressBar.visibility = View.VISIBLE
        val btn_arrowNext = requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext)
        btn_arrowNext.setImageResource(0)
        val btn_arrowNext1 = requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext)
        btn_arrowNext1.isEnabled = false
    }

    private fun hideProgress(){
        val btn_progressBar = requireView().findViewById<ProgressBar>(R.id.btn_progressBar)
        btn_progressBar.visibility = View.GONE
        val btn_arrowNext = requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext)
        btn_arrowNext.setImageResource(R.drawable.ic_next_arrow_right)
        val btn_arrowNext1 = requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext)
        btn_arrowNext1.isEnabled = true
    }

    /**
     * Only RESULT_OK results are handled. A cancelled pick or crop leaves photoPath and the
     * preview unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                // picked file: open the cropper on it
                FilePickerActivity.REQUEST_CODE->{
                    // Only the first picked path is cropped, with a fixed 1:1 aspect ratio. 1345
                    // is the request code that routes the cropper's result to the branch below.
                    FilePickerActivity.getPaths(data!!).apply {
                        startActivityForResult(
                            CropImage.activity(Uri.fromFile(File(this[0])))
                                .setAspectRatio(1,1)
                                .getIntent(context!!),
                            1345
                        )
                    }
                }

                // cropped image
                1345->{
                    val result = CropImage.getActivityResult(data)
                    val resultUri = result.uri

                    // Shows the crop as a rounded-corner preview and hides the overlay that sits
                    // over the empty picture.
                    GlideHelper.with(this@ProfileEditFragment).load(resultUri)
                        .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(context!!.getDimenOffset(), 3)))
                        .into(requireView().findViewById<ImageView>(R.id.input_profilePic))

                    val profilePhotoOverlay = requireView().findViewById<ImageView>(R.id.profilePhotoOverlay)
                    profilePhotoOverlay.visibility = View.GONE

                    photoPath = resultUri.toString().substring(resultUri.toString().indexOf("file://")+7)
                }
            }
        }
    }

    override fun onDestroyView() {
        // clear disposes running requests but keeps the container usable if the view is created
        // again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // dispose makes the container dispose anything added later as well, and the host reference
        // is dropped.
        disposables.dispose()
        callback = null
        super.onDestroy()
    }

    override fun shouldHandleBack(): Boolean {
        return true
    }

    companion object  ProfileEditFactory{
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param mode Sign-in mode.
         * @param name Initial first name.
         * @return A new instance of fragment ProfileEditFragment.
         */
        fun newInstance(mode: String, name: String = "") =
            ProfileEditFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, mode)
                    putString(ARG_PARAM2, name)
                }
            }
    }
}
