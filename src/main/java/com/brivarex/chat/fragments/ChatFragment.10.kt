package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ContactListAdapter
import com.brivarex.chat.adapters.GalleryAdapter
import com.brivarex.chat.adapters.GroupMemberAdapter
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.ChatNotification
import com.brivarex.chat.entities.LinkPreview
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.meta.User
import com.brivarex.chat.filepicker.cropper.CropImage
import com.brivarex.chat.fragments.attachments.AttachBottomSheet
import com.brivarex.chat.fragments.attachments.AttachHelper
import com.brivarex.chat.fragments.attachments.LocationShareFragment
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.StrictUserDiffCallback
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.fragments.OnSheetHiddenListener
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.dialogs.WaitDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainSingle
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {

    private lateinit var sessionId: String
    private val logTag: String
    private var mediaItems: ArrayList<ChatNotification>? = null
    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment.
     */
    private val handler: Handler = Handler()
    private var chatRecyclerAdapter: MessageAdapter? = null
    private var isFirstLoad = false
    private var layoutManager: LinearLayoutManager? = null
    private lateinit var contacts: MutableList<User2>
    private lateinit var failedMessages: MutableList<User2>
    private var chatAttachAdapter: ContactListAdapter? = null
    private var hasAudioPermission: Boolean = false
    private var isRecording: Boolean = false
    private var mediaRecorder: MediaRecorder? = null
    private var albumAdapter: GalleryAdapter? = null
    private var selectedCount = 0
    private var emoji: com.vanniktech.emoji.e? = null
    private var lastMode = 0
    private var memberAdapter: GroupMemberAdapter? = null
    private var isSelectMode: Boolean? = false
    private var isEditMode = false

    /**
     * With LazyThreadSafetyMode.NONE, first access must happen on one thread only. context!! also
     * requires the fragment to be attached the first time the value is read.
     */
    private val showAnimation: Animation by lazy(LazyThreadSafetyMode.NONE) {
        (AnimationUtils.loadAnimation(context!!, R.anim.input_show))
    }


    private val hideAnimation: Animation by lazy(LazyThreadSafetyMode.NONE) {
        (AnimationUtils.loadAnimation(context!!, R.anim.input_hide))
    }

    /**
     * The dialog is created on first use and then reused for the fragment's lifetime.
     */
    private val loadingDialog: WaitDialog by lazy(LazyThreadSafetyMode.NONE) {
        (WaitDialog(context!!, false))
    }

    private val attachFileBSheetFragment: AttachBottomSheet by
        lazy(LazyThreadSafetyMode.NONE) {
            (AttachBottomSheet())
        }

    private val attachLocationBSheetFragment: LocationShareFragment by
        lazy(LazyThreadSafetyMode.NONE) {
            (LocationShareFragment())
        }

    private fun showAlbumPicker() {
        // The album state is reset on every open, so counts and selections from an earlier sheet
        // never carry over.
        albumAdapter = null
        mediaItems = null
        selectedCount = 0
        val atc = LayoutInflater.from(context).inflate(
            R.layout.layout_attach_album,
            requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout), false
        )
        val wait = atc.findViewById<ProgressBar>(R.id.loadingWA)
        val error = atc.findViewById<TextView>(R.id.errorA)


        val gridAdapter = atc.findViewById<GridView>(R.id.grid)


        val subscribe =
            ioMainFlowable(AttachHelper(context!!).loadImageBuckets())
                .doOnSubscribe {
                    error.visibility = View.GONE
                    wait.visibility = View.VISIBLE
                }
                .doFinally { wait.visibility = View.GONE }
                .subscribe(Consumer {
                    mediaItems = it
                    // A null result shows the error text, and the grid stays hidden.
                    if (mediaItems != null) {
                        albumAdapter = null
                        // Each emission builds a new adapter over the new list, so positions from
                        // clickPublisher index into the current mediaItems.
                        albumAdapter = GalleryAdapter(context!!, mediaItems!!)
                        gridAdapter.adapter = albumAdapter!!.apply {
                            clickPublisher.subscribe {
                                when (it.first) {
                                    GalleryAdapter.ClickAction.SELECT -> {
                                        val selectedImg = mediaItems!![it.second]
                                        selectedImg.isEnabled = !mediaItems!![it.second]
                                            .isEnabled
                                        // The flag is flipped first and then read, so the count
                                        // follows the new state. Selecting two items and then
                                        // deselecting one leaves 1.
                                        selectedCount = if (mediaItems!![it.second].isEnabled)
                                            selectedCount + 1
                                        else
                                            selectedCount - 1
                                        albumAdapter!!.notifyDataSetChanged()
                                        setSelectionState(selectedCount)

                                    }
                                    GalleryAdapter.ClickAction.OPEN -> {
                                        mediaRecorderReady()
                                        CropImage.activity(
                                            Uri.fromFile(File(mediaItems!![it.second].getTitle()))
                                        ).getIntent(context!!).also {
                                            // 1021: request code of the cropper result
                                            startActivityForResult(it, 1021)
                                        }

                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        gridAdapter.visibility = View.VISIBLE
                        gridAdapter.numColumns = 3
                    } else error.visibility = View.VISIBLE
                }, Consumer {
                    Toaster.show(context!!, getString(R.string.ERROR2), 3)
                    timber.log.Timber.e(it)
                })


        // Taps are handled through the adapter's clickPublisher. This listener does nothing.
        gridAdapter.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, _, _ -> }
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).addSheet(atc)

        // Disposing on hide stops the bucket load, so its callbacks no longer touch the views of a
        // sheet that was removed. Each new sheet replaces this listener with its own.
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
            .onSheetHidden = OnSheetHiddenListener { subscribe.dispose() }

    }

    /**
     * This requires mediaItems to be loaded. It returns a new list, which is empty when nothing is
     * selected.
     */
    private fun getSelectedItemsList(): ArrayList<ChatNotification> {
        val selected: ArrayList<ChatNotification> = ArrayList()
        for (item in mediaItems!!) {
            if (item.isEnabled) selected.add(item)
        }
        return selected
    }

    /**
     * Clearing the flags without resetting selectedCount would leave the counter out of step with
     * the grid.
     */
    private fun clearMediaSelection() {
        for (item in mediaItems!!) {
            item.isEnabled = false
        }
        selectedCount = 0
        albumAdapter!!.notifyDataSetChanged()
    }

    private fun showUserSearch() {
        chatAttachAdapter = null
        contacts = ArrayList()
        failedMessages = ArrayList()

        val atc = LayoutInflater.from(context).inflate(
            R.layout.chat_contact_search_list,
            requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout), false
        )
        val grid = atc.findViewById<RecyclerView>(R.id.chatContactList)
        val error = atc.findViewById<TextView>(R.id.errorCC)
        val searbox = atc.findViewById<EditText>(R.id.searchBoxU)
        val waitL = atc.findViewById<ProgressBar>(R.id.loadingU)
        val subscriptions = CompositeDisposable()

        val subUser = ioMainSingle(AttachHelper(context!!).loadContacts())
            .doOnSubscribe {
                waitL.visibility = View.VISIBLE
                error.visibility = View.GONE
            }
            .doFinally { waitL.visibility = View.GONE }
            .subscribe({
                // contacts keeps the full list and is never filtered. failedMessages is the list
                // the adapter shows and is rewritten on each search. Filtering always starts from
                // contacts, so a shorter query brings hidden rows back.
                contacts.addAll(it)
                failedMessages.addAll(it)
                if (contacts.isNotEmpty()) {
                    grid.layoutManager = LinearLayoutManager(context)
                    chatAttachAdapter = ContactListAdapter(
                        context!!,
                        failedMessages,
                        viewModel.getUser().value!!.getUserId()
                    )
                    grid.adapter = chatAttachAdapter!!.apply {
                        clickPublisher.subscribe {
                            // The position indexes the adapter's current, filtered list, not the
                            // full contacts list.
                            val selectedContact = chatAttachAdapter!!.getContacts()[it]
                            setSearching(false)
                            mediaRecorderReady()
                            setSearchQuery("none")
                            sendMessage(
                                "", viewModel.getConversation().chatId, User(
                                    selectedContact.getUserId(), selectedContact.getPhone(),
                                    selectedContact.getEmail(), selectedContact.getGender(),
                                    selectedContact.getFirstName(), selectedContact.getLastName()
                                ), 7
                            )

                        }
                    }
                } else error.visibility = View.VISIBLE
            }, Consumer {
                Toaster.show(context!!, getString(R.string.ERROR2), 3)
                timber.log.Timber.e(it)
            })
        subUser.addTo(subscriptions)

        val obs = Flowable.create<String>({ emitter ->
            searbox.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    emitter.onNext(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }, BackpressureStrategy.BUFFER)
            .debounce(500, TimeUnit.MILLISECONDS)
        val sub2 = ioMainFlowable(obs)
            .subscribe({
                // Until contacts arrive, the adapter is null and queries are dropped. A query
                // typed before that is not applied once the list shows.
                chatAttachAdapter?.apply {
                    // Matching is a case-insensitive substring test on the first name only. An
                    // empty query matches every contact, which restores the full list.
                    val newList = contacts.filter { s ->
                        s.getFirstName().toLowerCase().contains(it.toLowerCase())
                    }
                    // The diff must be computed while failedMessages still holds the old rows.
                    // Only after that is the list replaced, and the updates are dispatched once
                    // the adapter's data already matches newList.
                    val res = DiffUtil.calculateDiff(StrictUserDiffCallback(failedMessages, newList))
                    failedMessages.clear()
                    failedMessages.addAll(newList)
                    res.dispatchUpdatesTo(this)
                }
            })
        sub2.addTo(subscriptions)

        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).addSheet(atc)
        // One hide disposes both the contact load and the search stream, because both were added
        // to this composite.
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).onSheetHidden =
            OnSheetHiddenListener { subscriptions.dispose() }

    }


    private fun animateIn(view: View) {
        view.startAnimation(showAnimation)
    }

    private fun animateOut(view: View) {
        view.startAnimation(hideAnimation)

    }

    private fun showReplyPreview(link: LinkPreview?) {
        // A null link leaves the reply preview exactly as it was.
        if (link != null) {

            // Descriptions longer than three lines are cut with an ellipsis at the end.
            requireView().findViewById<StyledTextView>(R.id.replySubtitleMain).maxLines = 3
            requireView().findViewById<StyledTextView>(R.id.replySubtitleMain).ellipsize =
                TextUtils.TruncateAt.END
            requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.replyCloseMain)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain).visibility =
                            View.GONE
                        // Closing stores an empty LinkPreview rather than null, then hides the
                        // wrapper.
                        typingDisposable?.dispose()
                        viewModel.setLinkPreview(
                            LinkPreview()
                        )
                    }
                })
            requireView().findViewById<StyledTextView>(R.id.replyTitleMain).text = link.getTitle()
            requireView().findViewById<StyledTextView>(R.id.replySubtitleMain).text =
                link.getDescription()
            requireView().findViewById<ImageView>(R.id.replyImageMain).visibility = View.VISIBLE
            GlideHelper.with(context!!).load(link.getImage())
                .into(requireView().findViewById<ImageView>(R.id.replyImageMain))
        }

    }

    companion object {
        /**
         * Companion state is shared by every ChatFragment instance and lives as long as the class
         * does.
         */
        val audioWaveViews: MutableMap<String, AudioWaveView> = HashMap<String, AudioWaveView>()
        var currentKey:String = ""


    }


    enum class AttachType {
        CONTACT, FILE, GALLERY_IMAGE_COUNT, LOCATION, GALLERY, NONE
    }

    enum class InputState() {
        STATE_ATTACH, STATE_SEND, STATE_EDIT_MESSAGE
    }

}
