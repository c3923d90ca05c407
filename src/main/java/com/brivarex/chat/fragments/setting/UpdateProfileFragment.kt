/*
 * Lets the signed-in user edit their first name, last name, bio and profile photo, then save them
 * through ProfileEditViewModel. onViewCreated fills the inputs from the session user and wires the
 * click handlers. A picked image is passed to the cropper at a 1:1 aspect ratio, and the cropped
 * result is shown and remembered in photoUri. Saving sends the three text fields plus photoUri to
 * submitData, shows a loading state while it runs, and on success emits a GO_BACK request on
 * navEvents.
 */
package com.brivarex.chat.fragments.setting

import com.brivarex.chat.helpers.getDimenOffset
import com.brivarex.chat.helpers.loadAvatar
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.filepicker.cropper.CropImage
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ProfileEditViewModel
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject

class UpdateProfileFragment:BaseFragment(){


    /**
     * Shared navigation channel; both the toolbar close button and a successful save push GO_BACK
     * into it.
     */
    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    /**
     * String form of the cropped photo's Uri, set only after a successful crop; it stays null when
     * no new photo was chosen, and that null is what submitData receives.
     */
    private var photoUri:String?=null
    private lateinit var viewModel:ProfileEditViewModel

    // Cleared when the view is destroyed
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    // Cleared when the fragment is destroyed
    private val destroyDisposables = io.reactivex.disposables.CompositeDisposable()


    /**
     * Injection must come before the ViewModel lookup so navEvents is ready before any view
     * callback can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireContext().applicationContext as App).diComponent.inject(this)
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(requireContext().applicationContext as App)).get(ProfileEditViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.update_profile_layout,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar()

        // Requires a logged-in session, because a null user throws here and the screen never
        // builds.
        val user = viewModel.userSession.user!!
        requireView().findViewById<TextInputEditText>(R.id.input_bio).setText(user.bio)
        requireView().findViewById<TextInputEditText>(R.id.input_name).setText(user.firstName)

        requireView().findViewById<TextInputEditText>(R.id.input_lastName).setText(user.lastName)

        // With an empty photo string the overlay stays visible and acts as the prompt to pick a
        // photo; otherwise the avatar is loaded and the overlay is hidden.
        if (user.photo.length > 0){
            val imageView = requireView().findViewById<ImageView>(R.id.input_profilePic)
            imageView.loadAvatar(user.photo, user.fullName, user.userId)
            val overlay = requireView().findViewById<ImageView>(R.id.profilePhotoOverlay)
            overlay.visibility = View.GONE

        }


        requireView().findViewById<ImageView>(R.id.profilePhotoOverlay).setOnClickListener {
            FilePickerActivity.start(this, 1, FilePickerActivity.FilePickerMediaType.PHOTO, false, false)
        }

        requireView().findViewById<ImageView>(R.id.input_profilePic).setOnClickListener {
            FilePickerActivity.start(this, 1, FilePickerActivity.FilePickerMediaType.PHOTO, false, false)
        }


        // The whole FAB wrapper is the save button, and it reads the current text of each input at
        // click time rather than the values loaded at start.
        requireView().findViewById<FrameLayout>(R.id.fabWrapper).setOnClickListener {
            KeyboardHelper().hideKeyboard(requireActivity())
            val disposable = viewModel.submitData(
                requireView().findViewById<TextInputEditText>(R.id.input_name).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.input_lastName).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.input_bio).text.toString(),
                photoUri
            ).doOnSubscribe(io.reactivex.functions.Consumer<org.reactivestreams.Subscription> {
                showLoadingState()
            })
                .doFinally(io.reactivex.functions.Action {
                    hideLoadingState()
                })
                .subscribe(io.reactivex.functions.Consumer<User2> {
                    Toast.makeText(context,R.string.update_profile_success,Toast.LENGTH_SHORT).show()
                    navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
                }, io.reactivex.functions.Consumer<Throwable> {
                    Toast.makeText(context,R.string.update_profile_failed,Toast.LENGTH_SHORT).show()
                    timber.log.Timber.e(it)
                })
            // Tied to the view's lifetime, so a save still running when the view is destroyed is
            // disposed and its callbacks never touch a dead view.
            disposable.addTo(disposables)


        }



    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                FILE_PICKER_REQUEST_CODE -> {
                    // Assumes a non-null result holding at least one path; only the first path is
                    // used.
                    val imagePath = FilePickerActivity.getPaths(data!!)[0]
                    val imageUrl: Uri = Uri.fromFile(File(imagePath))
                    val cropBuilder = CropImage.activity(imageUrl)
                        .setAspectRatio(1, 1)
                    // The crop result comes back through this same method under
                    // CROP_IMAGE_REQUEST_CODE, which makes picking a photo a two-step round trip.
                    startActivityForResult(
                        cropBuilder.getIntent(requireContext()),
                        CROP_IMAGE_REQUEST_CODE
                    )
                }

                CROP_IMAGE_REQUEST_CODE -> {
                    val profilePhoto = CropImage.getActivityResult(data).uri
                    // A crop with no Uri leaves the preview, the overlay and photoUri unchanged.
                    if (profilePhoto != null) {
                        GlideHelper.with(this)
                            .load(profilePhoto)
                            .apply(
                                RequestOptions.bitmapTransform(RoundedCornersTransformation(requireContext().getDimenOffset(), 3)))
                            .into(requireView().findViewById<ImageView>(R.id.input_profilePic))
                        photoUri = profilePhoto.toString()
                        val overlay = requireView().findViewById<ImageView>(R.id.profilePhotoOverlay)
                        overlay.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun setupToolbar(){
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_black_24dp)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "Update Profile"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }
    }

    private fun showLoadingState(){
        val fabProgress = requireView().findViewById<ProgressBar>(R.id.fabProgress)
        fabProgress.visibility = View.VISIBLE
        val fabIcon = requireView().findViewById<ImageView>(R.id.fabIcon)
        fabIcon.visibility = View.GONE
        val wrapper = requireView().findViewById<FrameLayout>(R.id.fabWrapper)
        wrapper.isClickable = false
    }

    private fun hideLoadingState(){
        val fabProgress = requireView().findViewById<ProgressBar>(R.id.fabProgress)
        fabProgress.visibility = View.GONE
        val fabIcon = requireView().findViewById<ImageView>(R.id.fabIcon)
        fabIcon.visibility = View.VISIBLE
        val wrapper = requireView().findViewById<FrameLayout>(R.id.fabWrapper)
        wrapper.isClickable = true
    }

    override fun onDestroy() {
        destroyDisposables.dispose()
        super.onDestroy()
    }

    /**
     * clear() rather than dispose() keeps the composite reusable, so saves started after the view
     * is recreated are still tracked.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * These codes let onActivityResult tell the picker result apart from the crop result.
         */
        private const val FILE_PICKER_REQUEST_CODE = 4543
        private const val CROP_IMAGE_REQUEST_CODE = 1345
    }

}
