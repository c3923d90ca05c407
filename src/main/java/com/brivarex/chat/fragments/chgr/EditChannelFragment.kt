/*
 * Lets the user edit a channel's name, description, avatar, public or private setting and link,
 * then sends the result to ChannelViewModel2.updateChannel. onCreate reads the thread id and gets
 * the view model. onViewCreated loads the conversation, fills the form from
 * viewModel.conversation, wires the click handlers and starts a debounced link-availability check.
 * A new avatar comes from the file picker followed by a square crop, and its path is kept in
 * photoPath until save. Quick link checks and longer-lived subscriptions are held in separate
 * CompositeDisposables, and both are cleared in onDestroyView.
 */
package com.brivarex.chat.fragments.chgr

import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.loadAvatar
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ChannelViewModel2
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.filepicker.cropper.CropImage
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.customviews.PrefixEditText
import com.brivarex.chat.helpers.dialogs.WaitDialog
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.crashlytics.android.Crashlytics
import timber.log.Timber
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

class EditChannelFragment : BaseFragment(), View.OnClickListener{

    private lateinit var threadId:String
    private lateinit var viewModel: ChannelViewModel2
    /**
     * Has three states: null until the avatar is touched, an empty string after a long press
     * removes it, or a file path after a crop. It is passed to updateChannel as it stands.
     */
    private var photoPath: String? = null
    private lateinit var loadingDialog: WaitDialog
    /**
     * Written only by the link-check subscriber. onClick reads it only when the typed link differs
     * from the stored username and is not empty.
     */
    private var linkValid= false
    private val disposables= CompositeDisposable()
    /**
     * Kept apart from disposables so that clearing it on each new label cancels only an in-flight
     * link check.
     */
    private val linkCheckDisposables= CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised first so the lateinit field is set even without arguments. When arguments
        // exist, a missing "thread" key makes the !! throw.
        threadId=""
        val app= context!!.applicationContext as App
        viewModel= ViewModelProviders.of(this, AppViewModelFactory(app))[ChannelViewModel2::class.java]
        arguments?.let {
            threadId=it.getString("thread")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_channel, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadingDialog= WaitDialog(context = context!!)
        setupToolbar()
        // bindChannel reads viewModel.conversation on the next line, so this call has to come
        // first.
        viewModel.loadConversation(threadId)
        bindChannel()

        requireView().findViewById<FrameLayout>(R.id.fabWrapper).setOnClickListener(this)
        //avatar
        requireView().findViewById<ImageView>(R.id.channelPhoto).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.channelPhotoBtn).setOnClickListener(this)
        // Removes the avatar by hiding the image and setting photoPath to "" rather than null.
        // Returning true consumes the long press, so no click follows.
        requireView().findViewById<ImageView>(R.id.channelPhoto).setOnLongClickListener {
            it.visibility= View.GONE
            photoPath= ""
            true
        }
        // Each button unchecks the other by hand, so at most one of them stays checked.
        requireView().findViewById<RadioButton>(R.id.publicChkBtn).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.privateChkBtn).isChecked= false
        }
        requireView().findViewById<RadioButton>(R.id.privateChkBtn).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.publicChkBtn).isChecked= false
        }
        // The watcher is attached only now, after bindChannel has already set the link text, so
        // the starting value does not trigger a check. Each edit emits the trimmed label. DROP
        // discards emissions the subscriber cannot take yet. Debounce passes a label on only after
        // 500 ms without a new one: typing "a", "ab", "abc" quickly delivers just "abc".
        Flowable.create<String>({
            requireView().findViewById<PrefixEditText>(R.id.linkInput).addTextChangedListener(object :TextWatcher{
                override fun afterTextChanged(p0: Editable?) {
                    val label= p0.toString().trim()
                    if (label.contains(" ")){
                        KeyboardHelper().hideKeyboard(this@EditChannelFragment.activity!!)
                        Toaster.show(context!!, getString(R.string.no_space_allowed), 2)
                        // Sent on, so the check below marks the link invalid.
                        it.onNext(label)
                    }

                    else{
                        it.onNext(label)
                    }
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

            })

        }, BackpressureStrategy.DROP).debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Clearing cancels a pending check so only the latest label sets the status icon;
                // other subscriptions, such as a running channel update, are not affected.
                linkCheckDisposables.clear()
                // A label with a space is marked invalid without asking the server. The status
                // icon keeps whatever it showed before.
                if (it.contains(" ")) {
                    linkValid= false
                    return@subscribe
                }
                // If the link matches the one already saved, it counts as valid and no check runs.
                val currentLink= viewModel.conversation.username
                if (currentLink != it) {
                    // A successful Single marks the link available. Any error, including a failed
                    // request, marks it rejected.
                    viewModel.checkLink(it)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            requireView().findViewById<ProgressBar>(R.id.linkProgress).visibility= View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.linkStatus).visibility= View.GONE
                        }
                        .doFinally {
                            requireView().findViewById<ProgressBar>(R.id.linkProgress).visibility= View.GONE
                            requireView().findViewById<ImageView>(R.id.linkStatus).visibility= View.VISIBLE
                        }
                        .subscribe({
                            linkValid= true
                            requireView().findViewById<ImageView>(R.id.linkStatus).setImageResource(R.drawable.ic_accept)
                            requireView().findViewById<ImageView>(R.id.linkStatus).setColorFilter(ContextCompat.getColor(context!!, R.color.accent_green))
                        }, {
                            linkValid= false
                            requireView().findViewById<ImageView>(R.id.linkStatus).setImageResource(R.drawable.ic_cross)
                            requireView().findViewById<ImageView>(R.id.linkStatus).setColorFilter(ContextCompat.getColor(context!!, R.color.danger_red))
                        }).addTo(linkCheckDisposables)
                } else {
                    linkValid= true
                    requireView().findViewById<ImageView>(R.id.linkStatus).setImageResource(R.drawable.ic_accept)
                    requireView().findViewById<ImageView>(R.id.linkStatus).setColorFilter(ContextCompat.getColor(context!!, R.color.accent_green))
                }
            }.addTo(disposables)
    }

    private fun setupToolbar() {
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener { viewModel.goBack() }
        requireView().findViewById<TextView>(R.id.tvTitle).text= getString(R.string.edit_channel)
    }

    override fun onClick(p0: View) {
        when(p0.id){
            R.id.channelPhoto, R.id.channelPhotoBtn -> {
                FilePickerActivity.start(this)
            }

            R.id.fabWrapper ->{
                //validate inputs
                KeyboardHelper().hideKeyboard(this.activity!!)
                // Save is blocked until one visibility option is checked.
                if (!requireView().findViewById<RadioButton>(R.id.privateChkBtn).isChecked && !requireView().findViewById<RadioButton>(R.id.publicChkBtn).isChecked){
                    Toaster.show(context!!, getString(R.string.please_selece_public_private), 2)
                    return
                }

                // Save is refused only when all three hold: the link changed, the last check did
                // not pass, and the field is not empty. An empty link therefore passes. So does an
                // unchanged one, even if linkValid is false.
                if (viewModel.conversation.username !=  requireView().findViewById<PrefixEditText>(R.id.linkInput).text.toString() && !linkValid && requireView().findViewById<PrefixEditText>(R.id.linkInput).length() > 0) {
                    Toaster.show(context!!, getString(R.string.channel_link_validation_not_passed), 2)
                    return
                }
                //update channel
                val channelName= requireView().findViewById<EditText>(R.id.channelNameInput).text.toString()
                // Private is implied when this is false, because the check above made sure one of
                // the two buttons is checked.
                val isPublic = requireView().findViewById<RadioButton>(R.id.publicChkBtn).isChecked
                val link= requireView().findViewById<PrefixEditText>(R.id.linkInput).text.toString()
                val desc= requireView().findViewById<EditText>(R.id.channelDescInput).text.toString()
                (viewModel.updateChannel(threadId, channelName, isPublic, link, photoPath, desc)).ioMainSingle()
                    .doOnSubscribe {loadingDialog.show()}
                    .doFinally {loadingDialog.dismiss()}
                    .subscribe({
                        //conversation updated
                        Single.just(1).delay(1, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { _: Int -> viewModel.goBack() }

                    },{
                        // The error is logged and reported, and the form stays filled so the user
                        // can try again.
                        Timber.e(it)
                        Crashlytics.logException(it)
                        Toaster.show(context!!, getString(R.string.ERROR), 3)
                    }).addTo(disposables)
            }
        }
    }

    /**
     * Copies each stored field into its input. The avatar image is made visible again in case an
     * earlier long press hid it.
     */
    private fun bindChannel() {
        val conversation= viewModel.conversation
        //name
        requireView().findViewById<EditText>(R.id.channelNameInput).setText(conversation.targetName)
        //avatar
        requireView().findViewById<ImageView>(R.id.channelPhoto).visibility= View.VISIBLE
        requireView().findViewById<ImageView>(R.id.channelPhoto).loadAvatar(conversation.targetPhoto, conversation.targetName, conversation.thread)
        //description
        requireView().findViewById<EditText>(R.id.channelDescInput).setText(conversation.description)
        //public/private
        if (conversation.isPublic)
            // Exactly one button is set from isPublic. This matches the mutual unchecking wired in
            // onViewCreated.
            requireView().findViewById<RadioButton>(R.id.publicChkBtn).isChecked= true
        else
            requireView().findViewById<RadioButton>(R.id.privateChkBtn).isChecked= true
        //link
        requireView().findViewById<PrefixEditText>(R.id.linkInput).setText(conversation.username)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled pick or crop leaves photoPath unchanged.
        if (resultCode== Activity.RESULT_OK)
            when(requestCode){
                FilePickerActivity.REQUEST_CODE ->{
                    // Only the first picked path is used. The crop is locked to a 1:1 aspect
                    // ratio.
                    val files= FilePickerActivity.getPaths(data!!)
                    val cropIntent= CropImage.activity(Uri.fromFile(File(files[0])))
                        .setAspectRatio(1,1)
                        .getIntent(context!!)

                    // 1348 is the request code that sends the crop result to the branch below.
                    startActivityForResult(cropIntent, 1348)
                }

                1348 ->{
                    val result= CropImage.getActivityResult(data)
                    val cropedUri= result.uri
                    photoPath= cropedUri.toString().substring( cropedUri.toString().indexOf("file://")+7)
                    //set imageView to imageUri
                    requireView().findViewById<ImageView>(R.id.channelPhoto).visibility= View.VISIBLE
                    // The preview loads from the local file with 10 dp rounded corners, replacing
                    // the server avatar shown by bindChannel.
                    val glideRequest= GlideApp.with(this@EditChannelFragment).load(File(photoPath!!))

                    glideRequest.applyRoundedDrawable(dpToPx(10)).into(requireView().findViewById<ImageView>(R.id.channelPhoto))
                    Toaster.show(context!!, getString(R.string.long_press_to_remove), 4)
                }
            }

    }

    /**
     * Both containers are cleared before the view is gone, so no pending check or update callback
     * calls requireView afterwards.
     */
    override fun onDestroyView() {
        disposables.clear()
        linkCheckDisposables.clear()
        super.onDestroyView()
    }

}
