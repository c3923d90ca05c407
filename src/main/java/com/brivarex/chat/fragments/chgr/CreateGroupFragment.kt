/*
 * Runs a screen that either creates a chat group from users passed in the arguments or edits an
 * existing group's name and photo. The "action" argument picks the mode, and onCreate,
 * onViewCreated and onClick each branch on it. In create mode onCreate seeds the view model's
 * selected users; in edit mode it loads the conversation. A photo goes through the file picker,
 * then a square crop, and its path is kept in photoPath. The save button sends that path and the
 * typed name to createGroup or updateGroup, and those subscriptions are cleared when the view is
 * destroyed.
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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ContactListAdapter
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.filepicker.cropper.CropImage
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.dialogs.MessageDialog
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.GroupViewModel
import com.crashlytics.android.Crashlytics
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Acts as the click listener for the photo button, the photo preview and the save button wrapper,
 * so onClick dispatches on the view id.
 */
class CreateGroupFragment : BaseFragment(),View.OnClickListener{


    /**
     * Stays empty if no arguments arrive; in that case the when in onViewCreated falls to its else
     * branch and throws.
     */
    private var action=""
    /**
     * Set only in "group" mode; it is passed to updateGroup when saving.
     */
    private var threadId=""

    /**
     * Null until a crop succeeds; a long press on the preview sets it to an empty string instead
     * of back to null.
     */
    private var photoPath:String?=null

    private lateinit var viewModel: GroupViewModel
    /**
     * Holds the save subscriptions so onDestroyView can dispose them.
     */
    private val disposables=CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = context!!.applicationContext as App
        val factory = AppViewModelFactory(app)
        // The view model is scoped to this fragment, so selectedUsers and conversation last as
        // long as the fragment does.
        viewModel = ViewModelProviders.of(this, factory).get(GroupViewModel::class.java)


         arguments?.let {

             // The !! throws if arguments exist but "action" is missing.
             action=it.getString("action")!!

             when(action){
                 "create_group"->{
                         // The adapter in onViewCreated is built on this same selectedUsers list,
                         // so the users must be added here, before the view exists.
                         viewModel.selectedUsers.addAll(it.getParcelableArrayList("users")!!)
                     }
                 "group"->{
                        threadId=it.getString("thread")!!
                        // Must run before onViewCreated, because populateGroupInfo reads
                        // viewModel.conversation right after the view is created.
                        viewModel.loadConversation(threadId)
                     }

                 else -> throw RuntimeException("Invalid action type")
             }

         }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.membersRecycler).layoutManager= LinearLayoutManager(context)
        // Also passes the signed-in user's id, and the !! throws if the session has no user.
        requireView().findViewById<RecyclerView>(R.id.membersRecycler).adapter= ContactListAdapter(context!!,viewModel.selectedUsers,viewModel.userSession.user!!.userId)

        requireView().findViewById<ImageView>(R.id.groupPhotoBtn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.groupPhoto).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fabWrapper).setOnClickListener(this)

        // Long press removes the selected group photo
        requireView().findViewById<ImageView>(R.id.groupPhoto).setOnLongClickListener {
            // Hides the preview; the group is then saved with the empty-string path.
            it.visibility=View.GONE
            photoPath=""
            true
        }

        // The mode is checked a second time because toolbar text and the extra group info depend
        // on it.
        when(action){
            "create_group"->{
                setupToolbar(getString(R.string.create_group))
            }

            "group"->{
                setupToolbar(getString(R.string.edit_group))
                populateGroupInfo()
            }

            else -> throw RuntimeException("Invalid action type")
        }

    }

    private fun populateGroupInfo() {
        // Members are not shown or edited in edit mode; only the name and photo can change.
        requireView().findViewById<RecyclerView>(R.id.membersRecycler).visibility=View.GONE

        requireView().findViewById<EditText>(R.id.groupNameInput).setText(viewModel.conversation.targetName)
        requireView().findViewById<ImageView>(R.id.groupPhoto).visibility=View.VISIBLE

        // The avatar is drawn from the conversation's photo, with its name and thread also passed
        // to loadAvatar.
        requireView().findViewById<ImageView>(R.id.groupPhoto).loadAvatar(viewModel.conversation.targetPhoto, viewModel.conversation.targetName, viewModel.conversation.thread)
    }

    private fun setupToolbar(title: String?){
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            // Going back is requested through the view model's navigation stream rather than
            // handled by the fragment.
            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }
        requireView().findViewById<TextView>(R.id.tvTitle).text =title
    }

    override fun onClick(v: View) {
        when(v.id){

            R.id.groupPhotoBtn,R.id.groupPhoto->{
                // The chosen file comes back in onActivityResult under
                // FilePickerActivity.REQUEST_CODE.
                FilePickerActivity.start(this)
            }

            R.id.fabWrapper->{
                // Hides the keyboard before validating, so the toast or progress state is not
                // covered.
                KeyboardHelper().hide(activity!!)

                val nameET=requireView().findViewById<EditText>(R.id.groupNameInput)

                // Only a zero-length name is rejected; a name made only of spaces is not empty and
                // gets through.
                if(nameET.text.isEmpty()){
                    Toaster.show(context!!,getString(R.string.group_name_must_be_longer),2)
                    return
                }

                when(action){
                    "create_group"->{

                        // doOnSubscribe shows the spinner, doOnTerminate restores the icon on both
                        // success and error, and doOnSuccess swaps in the thumb-up icon. On
                        // success the created result opens its conversation after a one-second
                        // delay.
                        val disposable=viewModel.createGroup(photoPath, requireView().findViewById<EditText>(R.id.groupNameInput).text.toString())
                                .ioMainSingle()
                                .doOnSubscribe {
                                    requireView().findViewById<ProgressBar>(R.id.fabProgress).visibility = View.VISIBLE
                                    requireView().findViewById<ImageView>(R.id.fabIcon).visibility = View.GONE
                                }
                                .doOnTerminate {
                                    requireView().findViewById<ProgressBar>(R.id.fabProgress).visibility = View.GONE
                                    requireView().findViewById<ImageView>(R.id.fabIcon).visibility = View.VISIBLE
                                }
                                .doOnSuccess {
                                    requireView().findViewById<ImageView>(R.id.fabIcon).setImageResource(R.drawable.ic_thumb_up)
                                }
                                .subscribe({
                                    // Open the conversation after a short delay
                                    Single.just(1)
                                            .delay(1, TimeUnit.SECONDS)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe { t: Int? -> viewModel.openConversation(it) }

                                }, {
                                    // On failure the error is logged, reported to Crashlytics and
                                    // shown to the user in a dialog.
                                    Timber.d(it)
                                    Crashlytics.logException(it)

                                    MessageDialog(context!!, content = getString(R.string.group_create_failed)).show()
                                })

                        disposables.add(disposable)
                    }

                    "group"->{
                        // Same chain as group creation but targets threadId. The text is read
                        // again here rather than taken from nameET.
                        val disposable=viewModel.updateGroup(threadId,photoPath, requireView().findViewById<EditText>(R.id.groupNameInput).text.toString())
                                .ioMainSingle()
                                .doOnSubscribe {
                                    requireView().findViewById<ProgressBar>(R.id.fabProgress).visibility = View.VISIBLE
                                    requireView().findViewById<ImageView>(R.id.fabIcon).visibility = View.GONE
                                }
                                .doOnTerminate {
                                    requireView().findViewById<ProgressBar>(R.id.fabProgress).visibility = View.GONE
                                    requireView().findViewById<ImageView>(R.id.fabIcon).visibility = View.VISIBLE
                                }
                                .doOnSuccess {
                                    requireView().findViewById<ImageView>(R.id.fabIcon).setImageResource(R.drawable.ic_thumb_up)
                                }
                                .subscribe({
                                    // Open the conversation after a short delay
                                    Single.just(1)
                                            .delay(1, TimeUnit.SECONDS)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe { t: Int? -> viewModel.openConversation(it) }
                                }, {
                                    Timber.d(it)
                                    Crashlytics.logException(it)
                                    // This uses the edit-failed message, unlike the create branch.
                                    MessageDialog(context!!, content = getString(R.string.group_edit_failed)).show()
                                })


                        disposables.add(disposable)
                    }
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed picker and crop results change nothing.
        if(resultCode== Activity.RESULT_OK ){

            when(requestCode){

                // Image picked from the file picker: crop it to a square
                FilePickerActivity.REQUEST_CODE->{
                    // Only the first returned path is used.
                    val paths=FilePickerActivity.getPaths(data!!)


                    val path=paths[0]
                    // The 1:1 aspect ratio forces a square crop for the group avatar.
                    val builder=CropImage.activity(Uri.fromFile(File(path)))
                            .setAspectRatio(1, 1)
                    // 1348 is the request code that the branch below matches to receive the
                    // cropped image.
                    startActivityForResult(builder.getIntent(context!!), 1348)



                }

                // Cropped image returned
                1348->{

                    val result = CropImage.getActivityResult(data)
                    // Strip the "file://" scheme to get a plain file path
                    photoPath = result.uri.toString().substring(result.uri.toString().indexOf("file://", 0, false) + 7)

                    requireView().findViewById<ImageView>(R.id.groupPhoto).visibility=View.VISIBLE
                    // Shows the cropped file straight away, with corners rounded by 10dp converted
                    // to pixels.
                    GlideApp.with(this).load(File(photoPath)).applyRoundedDrawable(dpToPx(10))
                            .into(requireView().findViewById<ImageView>(R.id.groupPhoto))

                    // Tells the user about the long-press removal set up in onViewCreated.
                    Toaster.show(context!!,getString(R.string.long_press_to_remove),4)
                }
            }


        }
    }

    override fun onDestroyView() {
        // Disposing before the view goes away stops save callbacks from calling requireView on a
        // destroyed view.
        disposables.clear()
        super.onDestroyView()
    }
}
