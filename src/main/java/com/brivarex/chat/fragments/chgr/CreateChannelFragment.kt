/*
 * Lets the user name a new channel, optionally attach a square-cropped photo, and ask for
 * navigation to start the channel. onCreate injects dependencies and reads the arguments, and
 * onViewCreated wires the click handlers. Tapping the photo or its button opens the file picker.
 * onActivityResult sends the picked file to the cropper under request code 1348, then stores the
 * cropped path and shows it. The submit wrapper checks the name and emits a START_CHANNEL request
 * on navEvents, and photoPath is the state shared by picking, long-press removal and submission.
 */
package com.brivarex.chat.fragments.chgr

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.filepicker.cropper.CropImage
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.NavEvent.GO_BACK
import com.brivarex.chat.helpers.NavigationRequest.NavEvent.START_CHANNEL
import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.dpToPx
import java.io.File

class CreateChannelFragment : BaseFragment(), View.OnClickListener {
    /**
     * Stays null until a crop succeeds; a long press sets it to an empty string, and submission
     * also sends an empty string in place of null.
     */
    private var photoPath: String? = null
    /**
     * Must be assigned before any click handler runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    private var action: String = ""
    private lateinit var users: ArrayList<com.brivarex.chat.entities.User2>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireContext().applicationContext as App).diComponent.inject(this)

        // The double-bang reads throw if either key is missing; if arguments is null, users is
        // never initialised, and submitting would then throw.
        arguments?.apply {
            action = getString("action")!!
            users = getParcelableArrayList("users")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_create_channel, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar()

        // The field outlives the view, so a photo chosen earlier is drawn again when the view is
        // rebuilt for the same fragment instance.
        if (photoPath != null) {
            requireView().findViewById<ImageView>(R.id.channelPhoto).visibility =
                View.VISIBLE;
            GlideApp.with(this)
                .load(File(photoPath))
                .applyRoundedDrawable(dpToPx(10))
                .into(requireView().findViewById<ImageView>(R.id.channelPhoto))

        }

        // The wrapper starts the channel, the photo and its button open the picker
        requireView().findViewById<FrameLayout>(R.id.fabWrapper)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.channelPhoto)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.channelPhotoBtn)
            .setOnClickListener(this)
        // Returning true consumes the long press, so the photo's plain click listener does not
        // also open the picker.
        requireView().findViewById<ImageView>(R.id.channelPhoto)
            .setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    view.visibility = View.GONE
                    photoPath = ""
                    return true
                }

            })

    }

    private fun setupToolbar() {
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
               navEvents.onNext(NavigationRequest(GO_BACK))
            }

        })

        requireView().findViewById<TextView>(R.id.tvTitle).text =
            getString(R.string.title_new_channel)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.channelPhoto, R.id.channelPhotoBtn ->
                FilePickerActivity.start(this)

            R.id.fabWrapper -> {
                KeyboardHelper().hideKeyboard(requireActivity())


                // Only an empty name is rejected; a name of spaces passes this check.
                if (requireView().findViewById<EditText>(R.id.channelNameInput).text.length == 0) {
                    Toaster.show(
                        requireContext(),
                        getString(R.string.group_name_must_be_longer),
                        2
                    )//name is mandatory
                    return
                }

                // The request carries, in order, the "details" tag, the name, the description, the
                // photo path and the user list from the arguments.
                navEvents.onNext(
                    NavigationRequest(
                        START_CHANNEL, "details",
                        requireView().findViewById<EditText>(R.id.channelNameInput).text.toString(),
                        requireView().findViewById<EditText>(R.id.channelDescInput).text.toString(),
                        photoPath ?: "",
                        users
                    )
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results fall through here, leaving photoPath and the image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // picked in the file picker, passed on to the cropper
                FilePickerActivity.REQUEST_CODE -> {
                    // Only the first returned path is used, and a missing result intent throws.
                    val photo = FilePickerActivity.getPaths(data!!)[0]
                    // The 1:1 aspect ratio forces a square crop, and code 1348 routes the
                    // cropper's result to the branch below.
                    startActivityForResult(
                        CropImage.activity(Uri.fromFile(File(photo))).setAspectRatio(1, 1)
                            .getIntent(requireContext()),
                        1348
                    )

                }
                // result of the cropper
                1348 -> {
                    val result = CropImage.getActivityResult(data)
                    var path_ = result.uri.toString();
                    path_ = path_.substring(path_.indexOf("file://") + 7)
                    photoPath = path_
                    requireView().findViewById<ImageView>(R.id.channelPhoto)
                        .visibility = View.VISIBLE;
                    GlideApp.with(this)
                        .load(File(photoPath))
                        .applyRoundedDrawable(dpToPx(10))
                        .into(requireView().findViewById<ImageView>(R.id.channelPhoto))



                    // Tells the user that the long-press handler set up in onViewCreated removes
                    // the photo.
                    Toaster.show(
                        requireContext(),
                        getString(R.string.long_press_to_remove),
                        4
                    )
                }

            }
        }
    }
}
