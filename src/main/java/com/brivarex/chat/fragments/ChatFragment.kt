/*
 * Shows one conversation's messages in a reversed RecyclerView over ChatViewModel's message list,
 * redrawing rows as the view model's listChanges stream reports inserts, removals, updates and
 * resets. Taps from MessageAdapter's actionProcessor drive multi-selection, the per-message menu
 * sheet, reply jumps, forwarding, media opening and download or upload control. Forward targets
 * come back from ShareBottomSheetFragment through messageSubject, and attach choices come back
 * through attachProcessor. Picked media passes through an activity-result chain (file picker,
 * cropper 1021, photo editor 1020, compose 9823) that ends in handlePickedMedia. A hold-to-record
 * button records voice with MediaRecorder, and subscriptions bound to views live in disposables,
 * which onDestroyView clears.
 */
package com.brivarex.chat.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.activities.MediaComposeActivity
import com.brivarex.chat.activities.PhotoEditorActivity
import com.brivarex.chat.adapters.ContactListAdapter
import com.brivarex.chat.adapters.GalleryImageSelectAdapter
import com.brivarex.chat.adapters.GroupMemberAdapter
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.ChatNotification
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.entities.LinkPreview
import com.brivarex.chat.entities.Mention
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.MessageObject
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.Source
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.entities.StickerPack
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.entities.meta.ContactMeta
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.entities.meta.LocationMeta
import com.brivarex.chat.entities.meta.Meta
import com.brivarex.chat.entities.meta.StickerItem
import com.brivarex.chat.entities.meta.StickerMeta
import com.brivarex.chat.entities.meta.User
import com.brivarex.chat.entities.meta.VideoMeta
import com.brivarex.chat.entities.meta.VoiceMeta
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.filepicker.FilePickerActivity.FilePickerMediaType
import com.brivarex.chat.filepicker.cropper.CropImage
import com.brivarex.chat.fragments.attachments.AttachBottomSheet
import com.brivarex.chat.fragments.attachments.AttachType as AttachEvents
import com.brivarex.chat.fragments.attachments.DeviceDataSource
import com.brivarex.chat.fragments.attachments.LocationShareFragment
import com.brivarex.chat.fragments.OnSheetHiddenListener
import com.brivarex.chat.fragments.share.ShareBottomSheetFragment
import com.brivarex.chat.fragments.stickers.StickersFragment2
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.ListChangeType
import com.brivarex.chat.helpers.MediaType2
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.NavigationEvent
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.PermissionCallback
import com.brivarex.chat.helpers.StrictUserDiffCallback
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.BottomSheetListener
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.dialogs.CheckConfirmDialog
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.dialogs.MessageDialog
import com.brivarex.chat.helpers.dialogs.WaitDialog
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.events.ChannelUpdate
import com.brivarex.chat.helpers.events.KickedFromChannel
import com.brivarex.chat.helpers.events.PinEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import com.brivarex.chat.helpers.hide
import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainObservable
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.mediaDirectory
import com.brivarex.chat.helpers.mention.ContactsHelper
import com.brivarex.chat.helpers.mention.MentionQueryListener
import com.brivarex.chat.helpers.mention.MentionVisibilityListener
import com.brivarex.chat.helpers.screenSize
import com.brivarex.chat.helpers.show
import com.brivarex.chat.helpers.showSavedMessageStyle
import com.brivarex.chat.helpers.timeAgo
import com.brivarex.chat.services.DownloadService
import com.brivarex.chat.services.UploadService
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ChatViewModel
import com.brivarex.chat.viewmodel.ContactsViewModel
import com.crashlytics.android.Crashlytics
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.fragment_chat.*
import kotlinx.android.synthetic.main.sticker_category_sheet.view.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Implements View.OnClickListener so that one onClick method handles the action bar, the join,
 * mute and blocked labels, the attach shortcuts, the album send and clear buttons and the
 * scroll-down button, telling them apart by comparing the clicked view.
 */
@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {


    /**
     * Companion fields belong to the class, not to an instance, so every ChatFragment in the
     * process reads and writes the same values.
     */
    companion object {
        /**
         * Set back to an empty string in onDestroy.
         */
        var currentKey: String = ""

        /**
         * Holds the mention query typed after '@'. The mention query listener sets it, and it is
         * cleared when a suggestion is picked or the popup hides. While it is non-empty, lifting a
         * finger from the message list reloads the suggestions.
         */
        var currentSearch: String = ""

        /**
         * The message a reply jump landed on; its row shows the highlight.
         */
        var highlightedMessageId: String = ""

        // Recreated on every onCreate of the fragment and set back to null in onDestroy.
        // Wave views are keyed by message id for voice playback.
        var audioWaveViews: MutableMap<String, AudioWaveView>? = null
            /**
             * Only ChatFragment can assign the map; other code reads it, directly or through
             * recyclersMap.
             */
            private set

        /**
         * The name the voice-message holders register their wave views under.
         */
        val recyclersMap: MutableMap<String, AudioWaveView>?
            get() = audioWaveViews

    }

    /**
     * Receives the forward targets chosen in the share sheet. The subscriber reads the first
     * element to tell a list of users from a list of conversation targets, so every emitted list
     * must be non-empty.
     */
    private val messageSubject: PublishProcessor<List<Any>> = PublishProcessor.create()
    /**
     * Built on first use from the fragment's context, so the first access must happen while the
     * fragment is attached. It covers joins, unblocking, sticker pack loads and reply jumps.
     */
    private val waitDialog: WaitDialog by lazy { WaitDialog(context!!) }
    /**
     * Read from the required "conversation" argument in onCreate. Without that argument the
     * property stays uninitialised, and the first read throws.
     */
    private lateinit var conversation: Conversation
    private lateinit var viewModel: ChatViewModel
    /**
     * Serves the sticker pack sheet in showStickerPack, which loads a pack with getContact, adds
     * it with getContactDetails and removes it with deleteContact.
     */
    private lateinit var viewModelSticker : ContactsViewModel
    /**
     * Created in onCreate over viewModel.messages itself, so the adapter and the view model share
     * one list. Every notify call and every index used in this class refers to positions in that
     * list.
     */
    private lateinit var chatRecyclerAdapter: MessageAdapter
    /**
     * Set to reverse layout in onViewCreated, so position 0 is the newest message and is drawn at
     * the bottom.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Serves only the mention suggestion list built in setupMentions.
     */
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Rebuilt on every text change that leaves the input non-blank, and used only to find the
     * first link-like substring.
     */
    private lateinit var linkMatcher: Matcher

    /**
     * Decides what the holder2 button does: STATE_ATTACH opens the gallery, STATE_SEND sends the
     * trimmed text, and STATE_EDIT_MESSAGE edits bottomSheetMessage.
     */
    enum class InputState {
        STATE_ATTACH,
        STATE_SEND,
        STATE_EDIT_MESSAGE
    }

    /**
     * The first element of each attachProcessor Triple. openAttachType opens the gallery, file or
     * contact sheet for those values and the location sheet for any other value.
     */
    enum class AttachType {
        CONTACT,
        FILE,
        GALLERY_IMAGE_COUNT,
        LOCATION,
        GALLERY,
        NONE
    }

    /**
     * True while the sticker panel occupies frameSticker. It is declared nullable but is only ever
     * given true or false, so the !! reads succeed.
     */
    private var isSelectMode: Boolean? = false
    /**
     * True when forwarding starts from the multi-selection toolbar and false when it starts from
     * the message menu. The messageSubject handler uses it to decide whether every selected
     * message is forwarded or only bottomSheetMessage.
     */
    private var isForwardSelection = false
    /**
     * Takes the values "none", "reply" or "forward". sendMessage picks the view model call from it
     * and throws on any other value, so every path that sends must leave one of these three values
     * here.
     */
    private var lastAction: String = "none"
    /**
     * Switched by the text watcher in setupConversationState, by showEditMessageBar and by the
     * edit bar's close and send actions.
     */
    private var inputState: InputState = InputState.STATE_ATTACH
    /**
     * Bound to the thread that creates the fragment, so the recording timer callbacks run there
     * and can set view text.
     */
    private val handler = Handler()
    private var presentTime : Long = 0
    /**
     * The tag under which the sticker fragment is added to frameSticker.
     */
    private val sessionId = "TAG_FRAGMENT"
    private var isFirstLoad = true

    /**
     * The sticker action subscription. It is disposed whenever the sticker panel is closed, so
     * stickers are sent only while the panel is open.
     */
    private var disposable: Disposable? = null
    /**
     * The pending link preview fetch. It is disposed when text is sent or the preview bar is
     * closed, so a late result cannot bring the preview back.
     */
    private var currentDisposable: Disposable? = null
    /**
     * Holds the sticker pack add and remove calls and the multi-delete call. It is separate from
     * disposables, so onDestroyView does not end these calls.
     */
    private val compositeDisposable = CompositeDisposable()
    private val uiDisposables = CompositeDisposable()
    private var contactListAdapter: ContactListAdapter? = null
    private var contactsHelper: ContactsHelper? = null
    /**
     * Non-null only between a successful setup in startRecording and the release in stopRecording.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Keeps the timer loop running and tells hideRecordViews whether there is a recording to stop.
     */
    private var isRecording = false
    /**
     * Reset to File("") after a voice message is sent, so a later stopRecording with reset cannot
     * delete the file that was handed to the view model.
     */
    private var recordFile = File("")
    /**
     * The start time behind both the timer text and the one-second minimum for sending.
     */
    private var recordStartTime = 0L
    /**
     * Filled from StickersFragment2.instance the first time the panel opens, and reused on every
     * later opening.
     */
    private var stickerFragment: StickersFragment2? = null
    private var albumAdapter: GalleryImageSelectAdapter? = null
    private var messagePairs: ArrayList<MessagePair>? = null
    /**
     * The number of album images currently toggled on. It is reset when the album opens and when
     * the selection is cleared, and it drives the send holder in updateSelectedCount.
     */
    private var selectedCount = 0
    private var emojiPopup: EmojiPopup? = null
    // The message the bottom sheet, the reply bar and the edit bar act on.
    private var bottomSheetMessage: Message? = null
    // Its position in the list.
    private var selectedPosition: Int? = null
    private var isLoadingMore = false
    private var scrollPosition = 0
    /**
     * Cached in onCreate and set to true when the grant arrives. While it is false, pressing the
     * record button asks for the permission instead of recording.
     */
    private var hasAudioPermission = false
    /**
     * True only when both storage write and contact read are granted. Until then the attach button
     * requests both instead of opening the gallery.
     */
    private var hasStoragePermission = false
    private var isStickerShown = false
    private var isEmojiShown = false
    private var isAttachShown = false
    private var menuSheetView: MenuSheetView? = null
    private var attachSheetView: MenuSheetView? = null
    private var groupMemberAdapter: GroupMemberAdapter? = null
    /**
     * Lists mention suggestions over viewModel.searchResult. It is only created for group chats,
     * in setupMentions.
     */
    private var mediaAdapter: GroupMemberAdapter? = null
    private var inputText = ""
    private var selectedText = ""
    /**
     * Carries each link found in the input. The subscription in setupConversationState turns it
     * into a link preview request.
     */
    val searchSubject: PublishProcessor<String> = PublishProcessor.create()
    /**
     * Shared with both attach sheets, which report their results through it. The first element
     * selects the branch, and the third element is the payload: an attach kind for FILE and a
     * LocationMeta for LOCATION.
     */
    private val attachProcessor: PublishProcessor<Triple<AttachType, AttachType, Any>> = PublishProcessor.create()
    /**
     * Created once and bound to attachProcessor, so the file sheet reports back to the subscriber
     * set up in onViewCreated.
     */
    private val attachFileBSheetFragment: AttachBottomSheet by lazy { AttachBottomSheet.create(attachProcessor) }
    /**
     * Created once with the same processor, so a chosen place arrives as a LOCATION Triple.
     */
    private val attachLocationBSheetFragment: LocationShareFragment by lazy { LocationShareFragment.createFragment(attachProcessor) }
    private var autoScroll = true
    private var members: MutableList<User2> = ArrayList()
    private var filteredMembers: MutableList<User2> = ArrayList()



    private val slideUpAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(context,R.anim.lazy_disappear)
    }

    private val slideDownAnimation: Animation by lazy { AnimationUtils.loadAnimation(context,R.anim.fade_out_down)  }

    // Turned on once the contact menu sheet is built and turned off when a file pick or a location
    // send starts, so the next contact message builds it again.
    var inputEnabled: Boolean = false
    /**
     * Holds subscriptions that update views. It is cleared in onDestroyView, so none of them
     * outlive the view.
     */
    private val disposables = CompositeDisposable()
    private val pendingDisposables = CompositeDisposable()
    /**
     * Set to false each time an attach sheet opens or is dismissed to send something.
     */
    private var isScrollEnabled = false

    // The screen width is the offset that keeps the record views parked off-screen.
    private var lastMode = 0
    // Set once the record views are hidden again; the touch handler then ignores moves
    private var recordStopped = false

    /**
     * Set to true when the message menu sheet is shown.
     */
    private var bottomSheetOpen : Boolean= false
    // Whether delete-for-everyone is offered in the delete dialog.
    private var canDeleteForEveryone = false
    // The presence text the typing indicator falls back to.
    private var statusText = ""
    /**
     * Built again every time showMessageMenu runs, so the menu always matches the current
     * bottomSheetMessage.
     */
    private lateinit var menuSheetMsgClickView : MenuSheetView
    /**
     * Built by showContactMenu. openMessageByType shows it for contact messages.
     */
    private lateinit var menuSheetContactMsgClickView: MenuSheetView

    /**
     * The device images shown in the album sheet. Each item's isEnabled flag marks it as selected.
     */
    private var mediaItems: ArrayList<ChatNotification>? = null
    /**
     * The full contact list for the contact sheet. The search filters this list and never changes
     * it.
     */
    private lateinit var contacts: MutableList<User2>
    /**
     * The filtered list that the contact adapter displays. The search rewrites its contents in
     * place.
     */
    private lateinit var failedMessages: MutableList<User2>
    private var chatAttachAdapter: ContactListAdapter? = null

    /**
     * Uses LazyThreadSafetyMode.NONE because only view code on the main thread touches it. The
     * first use must happen while the fragment is attached, since it reads context!!.
     */
    private val showAnimation: Animation by lazy(LazyThreadSafetyMode.NONE) {
        (AnimationUtils.loadAnimation(context!!, R.anim.input_show))
    }


    private val hideAnimation: Animation by lazy(LazyThreadSafetyMode.NONE) {
        (AnimationUtils.loadAnimation(context!!, R.anim.input_hide))
    }

    // PackSendClickListener and PackShareClickListener reach the view model and dialog here.
    internal fun getViewModel(): ChatViewModel = viewModel
    internal fun getLoadingDialog4(): WaitDialog = waitDialog

    /**
     * Only inflates the layout. All wiring happens in onViewCreated, after the synthetic view
     * references can resolve.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    /**
     * Runs before any view exists. It creates the wave-view map, caches permissions, binds the
     * conversation to the view model and builds the adapter, in that order, because the adapter
     * needs the view model's message list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh map for each fragment creation. onDestroy sets it to null, so voice playback
        // afterwards finds no wave view.
        audioWaveViews = LinkedHashMap()
        hasAudioPermission = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Both permissions must be granted. For example, storage write granted and contacts denied
        // gives false, so the attach button asks again.
        hasStoragePermission = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        val application = context!!.applicationContext as App
        // Both view models are scoped to this fragment, so they survive a configuration change of
        // the same fragment but not its removal.
        viewModel = ViewModelProviders.of(this,AppViewModelFactory(application)).get(ChatViewModel::class.java)
       viewModelSticker = ViewModelProviders.of(this,AppViewModelFactory(application)).get(ContactsViewModel::class.java)
        arguments?.let {
            conversation = it.getParcelable("conversation")!!
            // The conversation reaches the view model before the adapter is built and before
            // subscribeToEvents runs.
            viewModel.setConversation(conversation)
        }

        chatRecyclerAdapter = MessageAdapter(context!!, viewModel.messages,viewModel)


        // Started once per fragment creation, before the views exist. Its results reach the screen
        // through listChanges and socketServiceEvents, which onViewCreated subscribes to.
        viewModel.subscribeToEvents()

    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Runs first so the record views are moved off-screen before the user can see them.
        setupRecordButton()

        // Starts the presence or channel listeners and fills the title, photo and back button.
        setupActionBar(view)

        // background image
        GlideApp.with(context!!)
            .load(2131233536)
            .into(imgBackground)

        // Loads the newest page of this conversation's thread.
        viewModel.loadMessages(conversation.thread)

        // Each of these views is routed to onClick, which compares the view to find the action.
        viewGallery.setOnClickListener(this)
        viewFile.setOnClickListener(this)
        viewContact.setOnClickListener(this)
        viewLocation.setOnClickListener(this)
        tvBlocked.setOnClickListener(this)
        img_clear_selected.setOnClickListener(this)
        img_send.setOnClickListener(this)
        fabArrowDown.setOnClickListener(this)
        // Handles every dismissal of the shared bottom sheet, whatever sheet it was showing.
        bottomSheetLayout.setListener(object : BottomSheetListener {
            override fun onDismissed(bottomSheet: BottomSheetLayout) {
                if (isAttachShown) {
                    if (include_attach_menu.visibility == View.VISIBLE) {
                        stopRecording()
                    }
                }
                // The attach choices go with the album sheet they came with.
                if (include_attach_menu.visibility == View.VISIBLE) toggleAttachMenu()
            }
        })


        // Handles attach results on the main thread. FILE opens the system picker for the chosen
        // kind, LOCATION sends at once, and every other type is ignored.
        attachProcessor
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it.first) {
                    AttachType.FILE -> {
                        inputEnabled = false
                        // Ends any recording in progress. With the default reset it deletes the
                        // file instead of sending it.
                        stopRecording()
                        // A when used as an expression, so every AttachEvents value needs a
                        // branch. The payload must be an AttachEvents value whenever the first
                        // element is FILE.
                        val filePickerType = when (it.third as AttachEvents) {
                            AttachEvents.FILE -> FilePickerActivity.FilePickerMediaType.FILE
                            AttachEvents.PHOTO -> FilePickerActivity.FilePickerMediaType.PHOTO
                            AttachEvents.VIDEO -> FilePickerActivity.FilePickerMediaType.VIDEO
                            AttachEvents.AUDIO -> FilePickerActivity.FilePickerMediaType.AUDIO
                        }
                        // The picker's reply arrives in onActivityResult, which matches it against
                        // FilePickerActivity.REQUEST_CODE.
                        openFilePicker(1, filePickerType, false, false)
                    }
                    AttachType.LOCATION -> {
                        inputEnabled = false
                        stopRecording()
                        // The location goes straight to the view model and not through
                        // sendMessage. Resetting here stops a reply left pending from attaching
                        // itself to the next text.
                        lastAction = "none"
                        val place = it.third as LocationMeta
                        // The coordinates are sent as the text and the place as the location meta.
                        viewModel.sendMessage(8, "${place.lat},${place.lng}", place, "none", "", viewModel.conversation.type)
                    }
                    else -> {
                    }
                }
                }
            .addTo(disposables)


        // Sends one forwarded copy to each selected target, using bottomSheetMessage as the
        // message to forward. bottomSheetMessage must therefore be set before the share sheet
        // emits.
        messageSubject.observeOn(AndroidSchedulers.mainThread())
            .subscribe { messages ->

                if (messages[0] is User2) {

                    // A list of users: each selected user gets a single-chat forward whose
                    // conversation id is built from the current user's id and that user's id.
                    for (message in (messages as List<User2>)
                        .filter { it.selected }
                    ) {
                        lastAction = "forward"
                        sendMessage(
                            replyToMsg = bottomSheetMessage!!.content,
                            replyToConvKey = "single",
                            convId = message.userId,
                            username = Message.buildConversationId(viewModel.currentUser!!.userId, message.userId)
                        )
                    }

                } else if (messages[0] is ConversationMessageTarget) {
                    // A list of conversation targets: each selected conversation gets the forward
                    // through sendReferencedMessage.
                    for (message in (messages as List<ConversationMessageTarget>)
                        .filter {
                            it.conversation.isSelected
                        }
                    ) {
                        lastAction = "forward"
                        // For a forwarded selection, each selected chat message is sent to
                        // this target in turn. Otherwise only the current referenced message is
                        // sent.
                        if (isForwardSelection) {
                            for (typingMessage in chatRecyclerAdapter.messages
                                .filter { it.first!!.isSelected }
                            ) {
                                // bottomSheetMessage is switched to each selected message in turn,
                                // because the forward branch of sendMessage reads its meta and
                                // type. When the loop ends, it holds the last selected message.
                                bottomSheetMessage = typingMessage.first
                                sendReferencedMessage(message, bottomSheetMessage!!)
                            }
                        } else {
                            sendReferencedMessage(message, bottomSheetMessage!!)
                        }

                    }

                    // Clears the selection and hides the selection toolbar after a conversation
                    // forward. The user-list branch does not do this.
                    closeBtn.performClick()

                    isForwardSelection = false
                }

            }
            .addTo(disposables)

        // Predictive item animations are turned off for this list.
        linearLayoutManager = object : LinearLayoutManager(context) {
            override fun supportsPredictiveItemAnimations(): Boolean {
                return false
            }
        }

        linearLayoutManager.apply {
            // With reverse layout and stack from end, index 0 sits at the bottom.
            // scrollToPosition(0) therefore jumps to the newest message, and the end that the
            // scroll listener detects is the oldest loaded message.
            reverseLayout = true
            stackFromEnd = true
        }



        val animator = DefaultItemAnimator()
        // Without change animations, notifyItemChanged after a selection toggle redraws the row
        // without a cross-fade.
        animator.supportsChangeAnimations = false
        recyclerView.itemAnimator = animator

        recyclerView.adapter = chatRecyclerAdapter
        recyclerView.layoutManager = linearLayoutManager


        // Each event carries the press type, the action, the adapter position in count and an
        // optional value.
        chatRecyclerAdapter.actionProcessor
            .subscribe({
                when (it.pressEventType) {
                    MessageAdapter.ClickType.CLICK -> {

                        // Counted from viewModel.messages, the same list the adapter shows. While
                        // any message is selected, a plain click toggles selection instead of
                        // performing the row's action.
                        val selectedCount = viewModel.messages.asSequence().filter { it.first!!.isSelected }.count()

                        if (selectedCount == 0) {

                            when (it.actionType) {
                                MessageAdapter.MessageAction.MESSAGE_FORWARD -> {

                                    // The position is passed on, and the view model handles the
                                    // forward.
                                    viewModel.forwardMessage(it.count)

                                }
                                MessageAdapter.MessageAction.MEDIA_CLICK -> {

                                    val item = chatRecyclerAdapter.messages[it.count].first!!

                                    // Premium media opens only for users with userLevel 1.
                                    // Everyone else gets onAccessDenied, and return@subscribe ends
                                    // only this event, so later clicks are still handled.
                                    if (item.isPremium) {
                                        val currentUser =
                                            viewModel.currentUser!!
                                        if (currentUser.userLevel != 1) {
                                            viewModel.onAccessDenied()
                                            return@subscribe
                                        }
                                    }

                                    handleAttachmentClick(it.count, item)
                                }
                                MessageAdapter.MessageAction.MESSAGE -> {
                                    // Sets the message the menu, the reply bar and the edit bar
                                    // will act on.
                                    bottomSheetMessage =
                                        chatRecyclerAdapter.messages[it.count].first


                                    // The clicked position is stored before the message menu is
                                    // built.
                                    selectedPosition = it.count
                                    showMessageMenu()

                                }
                                MessageAdapter.MessageAction.STICKER -> {
                                    // The cast requires a sticker message. The pack id is passed
                                    // as the position argument of showStickerPack.
                                    val sticker = (chatRecyclerAdapter.messages[it.count].first
                                        ?.meta as StickerMeta)
                                        .packId
                                    showStickerPack(sticker)
                                }
                                MessageAdapter.MessageAction.USER_IMAGE -> {
                                    // The profile screen takes the sender's stored User2.
                                    viewModel.getUserById(chatRecyclerAdapter.messages[it.count].first!!.senderId)?.let { sender ->
                                        viewModel.navEvents.onNext(NavigationEvent(
                                            NavigationEvent.Action.OPEN_PROFILE,
                                            sender
                                        ))
                                    }
                                }
                                MessageAdapter.MessageAction.MESSAGE_REPLY -> {
                                    // The pair's second element is the message this one replied
                                    // to. Without it, the tap does nothing.
                                    val message = viewModel.messages[it.count]
                                    if (message.second != null) {
                                        // The indicator stays up until listChanges next emits, and
                                        // that emission dismisses it.
                                        if (!waitDialog.isShowing)
                                            waitDialog.show()
                                        // Set before openReply, so the row drawn after the jump
                                        // can show the highlight.
                                        highlightedMessageId = message.second!!.globalId
                                        viewModel.openReply(
                                            message.second!!.globalId
                                        )
                                    }
                                }
                                else -> {
                                }
                            }

                        } else if (selectedCount > 0) {
                            toggleMessageSelection(it.count)
                        }


                    }
                    MessageAdapter.ClickType.LONG_CLICK -> {
                        when (it.actionType) {
                            MessageAdapter.MessageAction.SELECT_MESSAGE -> {
                                // A long click always toggles selection, whether or not other
                                // messages are already selected.
                                toggleMessageSelection(it.count)
                            }
                            else -> {
                            }
                        }
                    }
                    MessageAdapter.ClickType.INNER_CLICK -> {

                        // Only inner clicks carry a MessageObject. Its type picks the action: 1 a
                        // mention, 2 a conversation search, 3 a link.
                        val messageObject = it.value as MessageObject

                        when (messageObject.type) {
                            // Type 1 carries a Mention, so data is cast a second time to reach the
                            // mentioned user.
                            1 -> {

                                viewModel.navEvents.onNext(NavigationEvent(
                                    NavigationEvent.Action.OPEN_PROFILE,
                                    (it.value as Mention).user!!
                                ))

                            }
                            2 -> {


                                // Opens the conversation search with the object's handler as the
                                // query.
                                viewModel.navEvents.onNext(NavigationEvent(
                                    NavigationEvent.Action.OPEN_SEARCH_CONVERSATION,
                                    messageObject.handler
                                ))
                            }

                            3 -> {
                                // normalise the link before opening it in a custom tab
                                var newUrl: String =
                                    messageObject.handler
                                if (!newUrl.startsWith("http:", true) && !newUrl.startsWith("https:", true)) {
                                    newUrl = "https://$newUrl"
                                }
                                // www. goes only before a bare domain, such as example.com.
                                if (!newUrl.contains("www.", true) && Uri.parse(newUrl).host?.count { it == '.' } == 1) {
                                    newUrl = newUrl.replaceFirst("//", "//www.")
                                }
                                CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(newUrl))
                            }
                            else -> {

                            }
                        }

                    }
                    else -> {}
                }
            }, { error ->
                Crashlytics.logException(error)
                // Any error is logged and reported with a toast. Under RxJava rules an error also
                // ends this subscription.
                timber.log.Timber.d(error)
                Toaster.show(context!!, getString(2131886224), 3)
            })
            .addTo(disposables)



        viewModel.run {

           // Each Triple is (change type, position, count). The count is only read for ADD_RANGE.
           listChanges
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe {

                   when (it.first) {

                       ListChangeType.ADD -> {
                           // A new message is inserted at its position and scrolled into view.
                           // With reverse layout, position 0 means a scroll to the bottom.
                           chatRecyclerAdapter.notifyItemInserted(it.second)
                           recyclerView.smoothScrollToPosition(it.second)
                       }

                       ListChangeType.REMOVE -> {
                           chatRecyclerAdapter.notifyItemRemoved(it.second)
                       }

                       ListChangeType.UPDATE -> {
                           chatRecyclerAdapter.notifyItemChanged(it.second)
                       }

                       ListChangeType.RESET -> {
                           // A full reload rebinds every row, jumps to the newest message and
                           // hides the scroll-down button.
                           chatRecyclerAdapter.notifyDataSetChanged()
                           recyclerView.scrollToPosition(0)
                           if (fabArrowDown.isShown)
                               fabArrowDown.hide()
                       }

                       ListChangeType.RESET_PIN -> {
                           chatRecyclerAdapter.notifyDataSetChanged()
                           // The list is rebuilt around a reply or pin target at it.second and
                           // scrolled there.
                           recyclerView.scrollToPosition(it.second)

                           // The button appears only when the target is more than 8 rows from the
                           // newest. Position 12 shows it; position 5 does not.
                           if (it.second > 8)
                               fabArrowDown.show()
                       }

                       ListChangeType.ADD_RANGE -> {
                           // An older page was added: it.third rows starting at it.second.
                           chatRecyclerAdapter.notifyItemRangeInserted(it.second, it.third)
                       }
                       else -> {}

                   }

                   // After every change, the empty-chat text is shown only when the adapter has no
                   // rows.
                   if (chatRecyclerAdapter.itemCount == 0)
                   {
                       tvChatMessage.visibility = View.VISIBLE
                       tvChatMessage.text = getString(2131886495)
                   }
                   else
                   {
                       tvChatMessage.visibility = View.GONE
                   }

                   if (waitDialog.isShowing)
                   {
                       waitDialog.dismiss()
                   }

               }.addTo(disposables)


            // Only pin events received for this conversation's thread. The message comes from the
            // event, or else from the loaded list by globalId, and may be null if neither has it.
            socketServiceEvents.filter { it is PinEvent && it.direction == MessageDirection.RECEIVED && it.thread == conversation.thread }
                .map { it as PinEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { data ->
                    updatePinnedBar(data.unpin, data.message ?: messages.firstOrNull { it.first?.globalId == data.globalId }?.first)
                }
                .addTo(disposables)

            // A pin stored with the conversation shows the pinned bar before any event arrives.
            if (conversation.pinMsg != null)
            {
                updatePinnedBar(false, conversation.pinMsg)
            }

        }

        // A three-way toggle. An open sticker panel closes and brings the keyboard back. A closed
        // emoji popup opens. An open emoji popup closes, and the sticker panel opens 200 ms later.
        holder1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The popup is built on the first press, and again after onDestroyView has set it
                // to null.
                if (emojiPopup == null) {
                    initEmojiPopup(view)
                }

                if (isSelectMode!!) {
                    emojiPopup?.dismiss()
                    frameSticker.visibility = View.GONE
                    isSelectMode = false
                    holder1?.setImageResource(2131233371)
                    KeyboardHelper().apply { showKeyboard(editText, activity!!) }
                    // The sticker fragment is removed and its action subscription disposed, so a
                    // sticker picked later is not sent.
                    childFragmentManager.beginTransaction().remove(stickerFragment!!).commit()
                    if (disposable != null) {
                        disposable!!.dispose()
                    }
                } else {
                    // Opening emoji hides the sticker frame and the keyboard before toggling the
                    // popup.
                    if (!emojiPopup!!.isShowing) {
                        holder1?.setImageResource(2131233394)
                        frameSticker.visibility = View.GONE
                        KeyboardHelper().apply { hideKeyboard(activity!!) }
                        emojiPopup!!.toggle()
                    } else if (emojiPopup!!.isShowing) {

                        emojiPopup?.dismiss()
                        KeyboardHelper().apply { hideKeyboard(activity!!) }

                        holder1?.setImageResource(2131233377)

                        // The sticker panel is set up 200 ms after the popup dismiss and keyboard
                        // hide calls.
                        Handler().postDelayed(
                            {
                                setupStickerPanel()
                            }, 200)
                    }
                }
            }
        })

        holder2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                when (inputState) {
                    InputState.STATE_ATTACH -> {
                        KeyboardHelper().apply { hideKeyboard(activity!!) }
                        hideStickerPicker()
                        // Without storage permission, the attach button asks for it and opens
                        // nothing.
                        if (hasStoragePermission) {
                            stopRecording()
                            openAttachType(AttachType.GALLERY)
                        } else {
                            requestStoragePermissions()
                        }
                    }

                    InputState.STATE_SEND -> {
                        val text = editText.text.toString().trim()
                        if (text.isNotBlank()) {
                            // Drops a link preview request still in flight, so it cannot appear
                            // after the text is sent.
                            currentDisposable?.dispose()
                            // Goes through sendMessage, so lastAction decides whether the text is
                            // sent as a reply or as a plain message.
                            sendMessage(replyToMsg = text, replyToConvKey = viewModel.conversation.type)
                            // Clearing the text runs the text watcher, which switches back to the
                            // attach state and icon.
                            editText.text!!.clear()
                            replyWrapperMain.visibility = View.GONE

                            lastAction = "none"
                        }
                    }

                    InputState.STATE_EDIT_MESSAGE -> {
                        val text = editText.text.toString().trim()
                        if (text.isNotBlank()) {

                            // The edit targets the globalId of the message the sheet acted on,
                            // which must be non-null here.
                            viewModel.editMessage(bottomSheetMessage!!.globalId,
                                text)

                            // Leaves edit mode first, so clearing the text brings back the
                            // attach button and the next send is a new message.
                            inputState = InputState.STATE_ATTACH
                            editText.text!!.clear()
                            replyWrapperMain.visibility = View.GONE
                        }
                    }
                }
            }
        })

        // Tapping the focused input closes the sticker panel without hiding the keyboard.
        editText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (view.hasFocus()) {
                    if (isSelectMode!!) {
                        isSelectMode = false
                        frameSticker.visibility = View.GONE
                        childFragmentManager.beginTransaction().remove(stickerFragment!!).commit()
                        holder1?.setImageResource(2131233371)
                    }
                }
            }
        })

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // A field of this listener object, so it persists between scroll callbacks.
            private var isLoading: Boolean = false

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition()
                val count = linearLayoutManager.itemCount

                // load more messages once the end of the list is reached
                isLoading = if (firstVisiblePosition + linearLayoutManager.childCount >= count && !isLoading) {
                    viewModel.loadMore()
                    true
                } else {
                    false
                }

                // dy > 0 moves toward the newest message and hides the button. dy < 0 moves toward
                // older messages and shows it.
                if (dy > 0 && fabArrowDown.visibility == View.VISIBLE) {
                    fabArrowDown.hide()
                } else if (dy < 0 && fabArrowDown.visibility != View.VISIBLE) {
                    fabArrowDown.show()
                }
            }
        })

        // On finger up, a mention query still in progress reloads its suggestions. Returning false
        // lets the list scroll as usual.
        recyclerView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (currentSearch.isNotEmpty()) {
                    loadMentionUsers(currentSearch)
                }
            }
            false
        }

        // Group and channel chats show a join label until the user has joined. Once joined,
        // channel members get the mute label instead.
        if (viewModel.conversation.type == "group" || viewModel.conversation.type == "channel") {

                if (!viewModel.isJoined) {

                    tvJoin.visibility = View.VISIBLE
                    tvJoin.setOnClickListener(this)

                } else {

                    tvJoin.visibility = View.GONE
                    tvChatMessage.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE

                    if (viewModel.conversation.type == "channel" && viewModel.conversation.accessLevel == "member") {

                        tvMute.visibility = View.VISIBLE
                        tvMute.setOnClickListener(this)

                    } else {
                        tvMute.visibility = View.GONE
                    }
                }


        }

        // In a single chat the blocked label shows only when the peer is known and blocked. An
        // unknown peer counts as not blocked.
        if (viewModel.conversation.type == "single")
        {
            // The !! requires single conversations to have a targetId.
            val userId: Long = viewModel.conversation.targetId!!

            val user = viewModel.getUserById(userId)

            if (user == null)
            {
                tvBlocked.visibility = View.GONE
            }
            else if (user.isBlocked)
            {
                tvBlocked.visibility = View.VISIBLE
            }
            else
                tvBlocked.visibility = View.GONE
        }

        // The list jumps to the newest message whenever the keyboard opens or closes. The null
        // check covers callbacks that arrive after the view is gone.
        KeyboardVisibilityEvent.setEventListener(activity, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (recyclerView != null) {
                    if (recyclerView.adapter!!.itemCount > 0) {
                        recyclerView.smoothScrollToPosition(0)
                    }
                }
            }
        })

        setupConversationState()

        recyclerView.layoutManager!!.scrollToPosition(0)
        // The mute label is chosen from conversation.isEnabled.
        tvMute.text = getString(if (viewModel.conversation.isEnabled) 2131886675 else 2131886475)


        if (conversation.draftMessage.isNotEmpty())
        {
            // Restoring the draft runs the text watcher, which switches the input to the send
            // state.
            editText.setText(conversation.draftMessage)
        }

        if (viewModel.conversation.type == "group")
        {
            // Mentions are set up only for group conversations, not for channels or single chats.
            setupMentions()
        }

    }

    private fun setupMentions() {

        // Reversed so the suggestion list grows upward from the input.
        layoutManager = LinearLayoutManager(context!!)
        layoutManager!!.reverseLayout = true

        mediaAdapter = GroupMemberAdapter(
            context!!,
            viewModel.searchResult
        )
        mediaAdapter!!.clickSubject
            .subscribe(Consumer { position: Int ->

                //get text before mention
                val currentText = editText.text.toString()
                // Every "@query" in the text is replaced, not just the one being typed. For
                // example, "hi @al and @al" with query "al" and pick "alice" becomes "hi @alice
                // and @alice".
                val mention = currentText.replace(
                    "@$currentSearch",
                    "@" + viewModel.searchResult[position].username
                )

                //set final text
                editText.setText(mention)

                recycler_mention.hide()
                currentSearch = ""
                // setText puts the cursor at the start, so it is moved back to the end.
                editText.setSelection(editText.text.toString().length)

                val user = viewModel.searchResult[position];
                // Stores the picked user under its username for later lookup.
                viewModel.mentionableUsers[user.username] = user
            })

        recycler_mention.layoutManager = layoutManager
        recycler_mention.adapter = mediaAdapter
        recycler_mention.setPadding(
            0,
            recycler_mention.height / 3,
            0,
            0
        )

        // The popup helper is built inside the emitter, so it exists only once the flowable is
        // subscribed below. Every query it reports is emitted.
        val mentionQueries = Flowable.create<String>(
            { emitter ->
                contactsHelper = ContactsHelper.MentionPopupBuilder(
                    activity,
                    editText
                ).setThreshold(5)
                    .setQueryListener(MentionQueryListener {
                        currentSearch = it
                        emitter.onNext(it)
                    })
                    .setVisibilityListener(MentionVisibilityListener { visible ->
                        if (visible) {
                            recycler_mention.show()
                        } else {
                            recycler_mention.hide()
                            currentSearch = ""
                        }
                    }).build()
            },
            BackpressureStrategy.DROP
        ).debounce(500, TimeUnit.MILLISECONDS)
        // Queries pass only after 500 ms without a new one. With the DROP strategy, queries that
        // arrive while the subscriber is not ready are dropped.
        val disposable = mentionQueries.ioMainFlowable()
            .subscribe(Consumer { it ->
                loadMentionUsers(it)
            })
        disposable.addTo(disposables)
    }

    /**
     * The adapter was built over viewModel.searchResult. Whenever model.members is non-empty the
     * list is rebound and shown; an empty result or an error hides it.
     */
    private fun loadMentionUsers(query: String) {
        val disposable = viewModel.loadMentionUsers(query).ioMainSingle().subscribe(
            Consumer { model ->

                if (model.members.size > 0) {
                    mediaAdapter!!.notifyDataSetChanged()
                    recycler_mention.show()

                } else {
                    recycler_mention.hide()
                }
            },
            Consumer { error ->
                Timber.d(error)
                recycler_mention.hide()
            })
        disposable.addTo(disposables)
    }


    /**
     * Back first closes an open sheet, then the sticker panel. Only when neither is open is the
     * draft saved and false returned, so the back press goes on.
     */
    override fun shouldHandleBack(): Boolean {
        if (bottomSheetLayout.isSheetShowing) {
            bottomSheetLayout.dismissSheet()
            return true
        }
        if (isSelectMode!!) {
            hideStickerPicker()
            return true
        }

        // The trimmed text is saved as the draft, so an input of only spaces saves an empty draft.
        viewModel.saveDraft(editText.text.toString().trim())
        return false
    }

    override fun onDestroyView() {
        emojiPopup?.dismiss()
        // Looked up through the view, which may already be null at this point.
        val bottomSheetLayout = view?.findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
        if (bottomSheetLayout != null) {
            if (bottomSheetLayout.isSheetShowing) {
                bottomSheetLayout.close()
            }
        }
        // The popup is bound to the old root view, so it is dropped here and rebuilt on the next
        // emoji press.
        emojiPopup = null
        // These subscriptions update views, so they end with the view. pendingDisposables are not
        // cleared here, only in onDestroy().
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {

        // Playback stops when the fragment is destroyed, not when only its view is.
        viewModel.voicePlayer.stop()
        // Later playback finds no wave views, since the holders that drew them are gone.
        ChatFragment.audioWaveViews = null
        currentKey = ""
        pendingDisposables.clear()
        super.onDestroy()
    }

    override fun onClick(v: View) {

        if (v == actionbarHolder) {
            KeyboardHelper().hideKeyboard(activity!!)

            // Single chats open the peer's profile; groups and channels open conversation info.
            // Any other type does nothing.
            when (viewModel.conversation.type) {
                "single" -> viewModel.openUserInfo()
                "group" -> viewModel.openConversationInfo()
                "channel" -> viewModel.openConversationInfo()
            }
        } else if (v == tvJoin) {
            joinConversation()
        } else if (v == tvMute) {
            // The Single reports the new state: true shows the unmute label and false the mute
            // label. An error is only logged.
            viewModel.toggleMute().ioMainSingle().subscribe(
                Consumer { success ->
                    tvMute.text =
                        if (success) getString(R.string.conversation_unmute) else getString(R.string.conversation_mute)
                },
                Consumer<Throwable> { Timber.d(it) }
            ).addTo(
                disposables
            )
        } else if (v == tvBlocked) {

            val id = viewModel.conversation.targetId!!
            // The peer must be stored locally, or the !! throws.
            val peer = viewModel.getUserById(id)!!
            // Only a blocked peer is unblocked. While the call runs, the wait dialog shows;
            // success hides the label, and failure or a peer that is not blocked shows the failure
            // dialog.
            if (peer.isBlocked)
                viewModel.unBlockUser(
                    viewModel.conversation.targetId!!
                ).ioMainCompletable()
                    .doOnSubscribe(Consumer {
                        waitDialog.show()
                    })
                    .doFinally(
                        Action {
                            waitDialog.dismiss()
                        }
                    )
                    .subscribe(
                        Action {
                            tvBlocked.visibility = View.GONE
                        },
                        Consumer {
                            MessageDialog(
                                context!!,
                                getString(R.string.block_failed),
                                getString(R.string.block_failed_desc)
                            ).show()
                        }
                    ).addTo(disposables)
            else
                MessageDialog(
                    context!!,
                    getString(R.string.block_failed),
                    getString(R.string.block_failed_desc)
                ).show()
        } else if (v == viewGallery) {
            // These shortcuts in the attach menu open the matching sheet after the current one
            // closes.
            openAttachType(AttachType.GALLERY)
        } else if (v == viewFile) {
            openAttachType(AttachType.FILE)
        } else if (v == viewContact) {
            openAttachType(AttachType.CONTACT)
        } else if (v == viewLocation) {
            openAttachType(AttachType.LOCATION)
        } else if (v == img_clear_selected) {
            updateSelectedCount(0)
            // Clears every album selection and sets the count label to zero.
            clearMediaSelection()

        } else if (v == img_send) {
            isScrollEnabled = false
            bottomSheetLayout.dismissSheet()
            // Each selected album image is sent as an image message with an empty description. The
            // album must have loaded, because the selected items are read from mediaItems!!.
            for (item in getSelectedItemsList()) {

                handlePickedMedia(
                    Intent()
                        .putExtra("image_path", item.path)
                        .putExtra("des", "")
                )
            }
            updateSelectedCount(0)
            clearMediaSelection()

        } else if (v == fabArrowDown) {
            // Position 0 is the newest message in this reversed list.
            linearLayoutManager!!.scrollToPosition(0)
        }
    }

    /**
     * Groups and channels only; any other type throws. The join label that calls this is only
     * shown for those two types.
     */
    private fun joinConversation() {
        val disposable = when (viewModel.conversation.type) {
            "group" -> viewModel.joinGroup()
            "channel" -> viewModel.joinChannel()
            else -> throw RuntimeException()
        }.ioMainSingle()
            .doOnSubscribe(Consumer {
                waitDialog.show()
            })
            .doFinally(
                Action {
                    waitDialog.dismiss()
                }
            )
            .subscribe(
                Consumer {
                    // On success the list replaces the join label and the conversation is saved.
                    // Channel members also get the mute label.
                    tvChatMessage.hide()
                    recyclerView.show()
                    tvJoin.hide()


                    viewModel.saveConversation()
                    if (viewModel.conversation.type == "channel" && viewModel.conversation.accessLevel == "member") {
                        tvMute.visibility = View.VISIBLE
                        tvMute.setOnClickListener(this@ChatFragment)
                    } else {
                        tvMute.visibility = View.GONE
                    }
                },
                Consumer {
                    // On failure the user sees a toast and the error is logged.
                    Toaster.show(
                        context!!,
                        getString(R.string.not_allow_to_join_conversation), 3
                    )
                    Timber.e(it)
                })
        disposable.addTo(disposables)
    }

    /**
     * Shows one sticker pack in the bottom sheet, with a loading state while it loads and a button
     * that adds or removes the pack.
     */
    private fun showStickerPack(position: Int) {
        // Until the load succeeds this is a fresh StickerPack, so a button tap before then acts on
        // that object's isMine value.
        var selectedStickerPack = StickerPack()
        val bottomSheet = LayoutInflater.from(context).inflate(R.layout.sticker_category_sheet, bottomSheetLayout, false)
        bottomSheet.btnAddRemove.setOnClickListener {
            // Packs the user already has are removed with deleteContact; others are added with
            // getContactDetails. Either way the sheet closes on success.
            if(selectedStickerPack.isMine){
                val d = viewModelSticker.deleteContact(position)
                    .ioMainCompletable()
                    .doOnSubscribe { waitDialog.show() }
                    .doFinally { waitDialog.dismiss() }
                    .subscribe({
                        bottomSheetLayout.close()
                    },{
                        it.printStackTrace()
                    })
                d.addTo(compositeDisposable)
            }else{
                val disposable = viewModelSticker.getContactDetails(position)
                    .ioMainSingle()
                    .doOnSubscribe { waitDialog.show() }
                    .doFinally { waitDialog.dismiss() }
                    .subscribe({
                        bottomSheetLayout.close()

                    },{
                        it.printStackTrace()
                    })
                disposable.addTo(compositeDisposable)
            }
        }
        // Loads the pack while the sheet shows its loading view. The content appears when the load
        // ends, whether it succeeded or failed.
        val getPageDisp  = viewModelSticker.getContact(position)
            .ioMainSingle()
            .doOnSubscribe {

                // show loading
                bottomSheet.f_loading.visibility = View.VISIBLE
                bottomSheet.pack_content.visibility = View.GONE

            }
            .doFinally {

                //hide loading
                bottomSheet.f_loading.visibility = View.GONE
                bottomSheet.pack_content.visibility = View.VISIBLE

            }
            .subscribe({
                selectedStickerPack = it

                // set views with data
                bottomSheet.stickerPackCountName.text =  it.stickers.size.toString() +"   "+ it.title
                // The button shows one of two fixed labels, depending on isMine.
                bottomSheet.btnAddRemove.text = if(it.isMine) "حذف گروه" else "اضافه کردن گروه"

            },{
                // error
            })
        bottomSheetLayout.showWithSheetView(bottomSheet)
        // Dismissing the sheet disposes the load, so a late result cannot write into a sheet that
        // is gone.
        bottomSheetLayout.addOnSheetDismissedListener(object : BottomSheetListener{
            override fun onDismissed(bottomSheet: BottomSheetLayout) {
                getPageDisp.dispose()
            }
        })
    }

    /**
     * Flips one message's selection, keeps the selection toolbar in step with the count, and sets
     * the toolbar button handlers.
     */
    private fun toggleMessageSelection(position: Int) {

        chatRecyclerAdapter.messages[position].first!!.isSelected = !chatRecyclerAdapter.messages[position].first!!.isSelected

        chatRecyclerAdapter.notifyItemChanged(position)


        // Counted after the flip, so it already includes this change.
        var selectedCount = chatRecyclerAdapter.messages.count { it.first?.isSelected == true }
        if(selectedCount>0){

            // Reply is offered only when exactly one message is selected.
            replyBtn.isVisible = selectedCount == 1
            if(toolbar_selected_message.visibility == View.GONE){
                toolbar_selected_message.isVisible = true
            }
            selected_count.text = selectedCount.toString()
        }else{
            toolbar_selected_message.isVisible = false
        }
        // Channel members cannot delete, so the delete button is hidden for them.
        if(viewModel.conversation.type=="channel"){
            if(viewModel.conversation.accessLevel=="member"){
                deleteBtn.hide()
            }
        }

            // These handlers are set again on every toggle, so each one captures the position of
            // the latest call.
            closeBtn.setOnClickListener {

                // Clears every selected row and redraws only the rows that changed.
                chatRecyclerAdapter.messages.forEachIndexed { i, t ->

                    if (t.first!!.isSelected) {
                        t.first!!.isSelected = false
                        chatRecyclerAdapter.notifyItemChanged(i)
                    }
                }


                toolbar_selected_message.isVisible = false

            }

            forwardBtn.setOnClickListener {

                // Tells the messageSubject handler to forward every selected message, not only
                // bottomSheetMessage.
                this.isForwardSelection = true

                // The share sheet opens 500 ms later, with messageSubject as the channel for the
                // chosen targets.
                Handler().postDelayed({
                    ShareBottomSheetFragment.newInstance(messageSubject, "forward").show(
                        childFragmentManager,
                        2131362005
                    )
                }, 500)
            }


            copyBtn.setOnClickListener {

                var msg = ""

                // collects the text messages only, newest first
                chatRecyclerAdapter.messages.filter { it.first!!.isSelected }
                    .forEach {
                        // Only type 0 messages are copied. Each one is put in front of the text
                        // gathered so far.
                        if (it.first!!.type == 0) {
                            msg = it.first!!.content + " \n " + msg
                        }
                    }

                try {
                    if(msg.isNotEmpty()){
                        // drops the trailing separator
                        msg = msg.removeRange(msg.length - 3,msg.length)

                        val clipboard =
                            context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("ExampleChat", msg)
                        clipboard.setPrimaryClip(clip)



                        Toaster.show(context!!, getString(R.string.copied_to_clipboard), 4)
                    }

                }catch (err:Exception){
                    err.printStackTrace()
                }
                // The selection ends whether or not anything was copied.
                closeBtn.performClick()
            }
            replyBtn.setOnClickListener {

                // Uses the position captured by this toggle call as the message to reply to.
                bottomSheetMessage = chatRecyclerAdapter.messages[position].first
                selectedPosition = position
                showReplyBar()
                lastAction = "reply"
                closeBtn.performClick()

            }
            // Computes whether delete-for-everyone is offered, then passes the user's choice to
            // deleteMultiSelected.
            deleteBtn.setOnClickListener {

                // true when one of the selected messages is the current user's own, or the user is not a plain member
                canDeleteForEveryone =

                    if(viewModel.conversation.type == "single"){
                        // For a single chat, this is true only if some selected message has
                        // senderId equal to the current user's id. It requires currentUser to be
                        // loaded.
                        chatRecyclerAdapter.messages.count { it.first?.isSelected == true && viewModel.currentUser!!.userId == it.first?.senderId } > 0
                    }else if(viewModel.conversation.accessLevel=="member"){
                        // Plain group or channel members get the option only when some selected
                        // message is their own. Other access levels always get it.
                        chatRecyclerAdapter.messages.count { it.first?.isSelected == true && viewModel.currentUser!!.userId == it.first?.senderId } > 0
                    }else{
                        true
                    }




                   // On success the selection toolbar hides. On failure an error toast is shown.
                   CheckConfirmDialog(
                       context!!,
                       canDeleteForEveryone,
                       confirmListener = { deleteAll ->

                           viewModel.deleteMultiSelected(deleteAll)
                               .ioMainCompletable()
                               .subscribe({
                                   toolbar_selected_message.isVisible = false

                               },{
                                   Timber.e(it)
                                   Toaster.show(context!!, getString(R.string.ERROR), 3)
                               })
                               .addTo(compositeDisposable)

                   }).show()

            }
    }

    // -- audio recording (hold-to-record button) --
    private fun setupRecordButton() {
        lastMode = screenSize(context!!).width

        recordWrapper.translationX = lastMode.toFloat()
        recordIcon.translationX = lastMode.toFloat()
        recordTimerText.translationX = lastMode.toFloat()
        recordCancel.translationX = lastMode.toFloat()
        // The active button starts at zero scale, hidden, until a press grows it to full size.
        recordBtnActive.scaleX = 0f
        recordBtnActive.scaleY = 0f

        recordBtn.setOnTouchListener(object : View.OnTouchListener {
            var lastX = 0f
            var primaryID = 0
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Without permission, a touch asks for it and returns false, so no recording
                // starts.
                if (!hasAudioPermission) {
                    requestRecordAudioPermission()
                    return false
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // A press clears the stopped flag, records the finger's start x, slides
                        // the record views in and starts recording.
                        recordStopped = false
                        primaryID = event.getPointerId(0)
                        lastX = event.getX(primaryID)

                        recordWrapper.animate().translationX(0f)
                        recordIcon.animate().translationX(0f)
                        recordTimerText.animate().translationX(0f)
                        recordCancel.animate().translationX(0f)
                        recordBtnActive.animate().scaleX(1f).scaleY(1f)

                        startRecording()
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        // Lifting the finger hides the views and sends the recording, since reset
                        // is false.
                        hideRecordViews(false)
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // After a cancel, moves are ignored until the next press.
                        if (recordStopped) return true

                        val x = event.getX(primaryID)
                        val dx = x - lastX
                        // The cancel label follows the finger's horizontal offset from where the
                        // press began.
                        recordCancel.translationX = dx

                        // Sliding the cancel label over the timer cancels the recording
                        if (Math.abs(dx) > 20 && recordCancel.x <= (recordTimerText.x + recordTimerText.measuredWidth)) {
                            // Cancelling passes reset true, so the recording is deleted.
                            hideRecordViews(true)
                        }
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Goes through MainActivity's permission helper. A granted result only sets the flag; the user
     * must press again to record.
     */
    private fun requestRecordAudioPermission() {
        val mainActivity = activity as MainActivity
        mainActivity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO),
            object : PermissionCallback {
                override fun onDenied(permissions: Array<out String>) {}
                override fun onGranted(permissions: Array<out String>) {
                    if (Manifest.permission.RECORD_AUDIO in permissions) {
                        hasAudioPermission = true
                    }
                }

                // The rationale dialog asks again when the user confirms.
                override fun onRationale(permissions: Array<out String>) {
                    if (Manifest.permission.RECORD_AUDIO in permissions) {
                        ConfirmDialog(context!!,
                            getString(R.string.permission_request),
                            getString(R.string.record_permission_rationale),
                            { requestRecordAudioPermission() })
                            .show()
                    }
                }

            })
    }

    private fun requestStoragePermissions() {
        val mainActivity = activity as MainActivity
        mainActivity.requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS
            ), object : PermissionCallback {
                override fun onDenied(permissions: Array<out String>) {}
                override fun onGranted(permissions: Array<out String>) {
                    // Both permissions must be in the granted set before the flag is set.
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE in permissions &&
                        Manifest.permission.READ_CONTACTS in permissions
                    ) {
                        hasStoragePermission = true
                    }
                }

                // The storage rationale takes precedence when both permissions need one.
                override fun onRationale(permissions: Array<out String>) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE in permissions) {
                        ConfirmDialog(context!!,
                            getString(R.string.permission_request),
                            getString(R.string.external_storage_permission_rationale),
                            { requestStoragePermissions() })
                            .show()
                    } else if (Manifest.permission.READ_CONTACTS in permissions) {
                        ConfirmDialog(context!!,
                            getString(R.string.permission_request),
                            getString(R.string.contact_permission_rationale),
                            { requestStoragePermissions() })
                            .show()
                    }
                }
            })
    }

    /**
     * Slides the record views back off-screen by the screen width and stops the recorder if one is
     * running, sending or deleting depending on reset.
     */
    private fun hideRecordViews(reset: Boolean) {
        recordStopped = true
        recordWrapper.animate().translationX(lastMode.toFloat())
        recordIcon.animate().translationX(lastMode.toFloat())
        recordTimerText.animate().translationX(lastMode.toFloat())
        recordCancel.animate().translationX(lastMode.toFloat())
        recordBtnActive.animate().scaleX(0f).scaleY(0f)
        // The check stops a second hide, such as a lift after a cancel, from calling stopRecording
        // again.
        if (isRecording) {
            stopRecording(reset)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startRecording(): Boolean {
        // The name is built from the target's name and the time to the second in
        // yyyy-MM-dd-HH-mm-ss form.
        val audioFileName = String.format(
            Locale.ENGLISH,
            "to_%s_on_%s.mp3",
            viewModel.conversation.targetName,
            SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss",
                Locale.ENGLISH
            ).format(Date())
        )
        val audioFilePath = mediaDirectory(MediaType2.VOICE)
        recordFile = File(audioFilePath, audioFileName)

        // Two recordings to the same target in the same second get the same name, so the older
        // file is removed first.
        if (recordFile.exists()) {
            recordFile.delete()
        }

        // The setup runs in the order MediaRecorder requires: source, then output format, then
        // output file and encoder.
        mediaRecorder = MediaRecorder()
        mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder?.setOutputFile(recordFile.absolutePath)
        mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

        // If prepare or start throws, the failure is logged and false is returned. isRecording
        // stays false, so no timer runs.
        try {
            mediaRecorder?.prepare()
            mediaRecorder?.start()
        } catch (ex: Exception) {
            timber.log.Timber.e(ex, "failed recording voice")
            return false
        }

        isRecording = true
        recordStartTime = System.currentTimeMillis()
        // Starts the timer loop once the recorder is running.
        scheduleTimerUpdate()
        return true
    }

    private fun scheduleTimerUpdate() {
        // This posts a single update 70 ms later; it refreshes the text every time, but schedules
        // the next update only while recording is still on.
        handler.postDelayed({
            val now = System.currentTimeMillis() - recordStartTime
            // Worked example: now = 65432 ms gives 65432/60000 = 1, (65432/1000) % 60 = 5 and
            // 65432 % 100 = 32, shown as "01:05.32".
            recordTimerText.text = String.format(
                "%02d:%02d.%02d", now / 60000, (now / 1000) % 60,
                now % 100
            )
            if (isRecording) {
                scheduleTimerUpdate()
            }
        }, 70)
    }

    private fun stopRecording(reset: Boolean = true) {
        // MediaRecorder.stop throws when nothing valid was recorded, so failures are swallowed
        // here and the recorder is dropped either way.
        try {
            isRecording = false
            mediaRecorder?.stop()
            mediaRecorder?.release()
            mediaRecorder = null
        } catch (ignored: Exception) {
        }

        val now = System.currentTimeMillis() - recordStartTime
        // Sends only when the recording lasted more than a second and reset is false. A release
        // after 800 ms deletes the file.
        if (now > 1000 && !reset) {
            val audioPath = recordFile.absolutePath
            // Type 6 is sent as a voice message through sendMediaMessage.
            viewModel.sendMediaMessage(
                6,
                audioPath,
                "",
                "none",
                "",
                viewModel.conversation.type,
                ""
            )
            recordFile = File("")
        } else {
            // remove file
            recordFile.delete()
        }
    }

    // -- sticker panel --
    private fun setupStickerPanel() {
        if (stickerFragment == null) {
            stickerFragment = StickersFragment2.instance
        }

        val contentLayoutParams = frameSticker!!.layoutParams as ConstraintLayout.LayoutParams
        contentLayoutParams.height = dpToPx(285)
        frameSticker.layoutParams = contentLayoutParams

        isSelectMode = true

        // Replace, not add, so opening the panel again does not stack a second sticker fragment.
        childFragmentManager.beginTransaction().replace(R.id.frameSticker, stickerFragment!!, sessionId)
            .commit()
        frameSticker.visibility = View.VISIBLE

        // Stays subscribed until hideStickerPicker or the emoji button disposes it.
        disposable = StickersFragment2.actionSubject.ioMainFlowable()
            .subscribe { actionEvent ->
                if (actionEvent.first == StickersFragment2.ActionType.SEND) {
                    val sticker = StickerItem(
                        actionEvent.second!!.id,
                        actionEvent.second!!.packId,
                        actionEvent.second!!.path
                    )
                    // Goes through sendMessage, so a pending reply in lastAction applies to the
                    // sticker too.
                    sendMessage(
                        "",
                        viewModel.conversation.type,
                        sticker,
                        5
                    )
                    editText.text!!.clear()
                    replyWrapperMain.visibility = View.GONE
                    lastAction = "none"
                } else if (actionEvent.first == StickersFragment2.ActionType.EXIT) {
                    hideStickerPicker()
                }
            }

        // Scrolls to the newest message, so the panel does not hide it.
        if (recyclerView.adapter!!.itemCount > 0) {
            recyclerView.scrollToPosition(0)
        }
    }

    /**
     * Does its work only while the panel is open: it shrinks the frame to 0 dp, removes the
     * fragment and disposes the sticker subscription. The emoji icon is reset in either case.
     */
    private  fun hideStickerPicker(){
        if (isSelectMode!!){

            val params = frameSticker!!.layoutParams as ConstraintLayout.LayoutParams

            params.height = dpToPx(0)
            frameSticker.layoutParams = params
            holder1?.setImageResource(R.drawable.ic_emoji)
            isSelectMode = false

            emojiPopup?.dismiss()
            frameSticker.visibility=View.GONE

            KeyboardHelper().hideKeyboard(activity!!)

            val transaction: FragmentTransaction =
                childFragmentManager.beginTransaction()
            transaction.remove(stickerFragment!!).commit()

            disposable?.dispose()


        }
        holder1?.setImageResource(R.drawable.ic_emoji)

    }

    /**
     * Subscribes to presence or channel events by conversation type, shows typing state, and fills
     * the back button, title and photo.
     */
    private fun setupActionBar(view: View) {

        when(viewModel.conversation.type){
            "group","channel"-> {

                // Channel updates for this thread show a time-ago status. A kick disables the
                // input and shows a notice whose cancel goes back.
                viewModel.listenToChannelEvents()

                viewModel.socketServiceEvents.observeOn(AndroidSchedulers.mainThread()).subscribe {
                    when (it) {
                        is ChannelUpdate -> {
                            if (it.direction == MessageDirection.RECEIVED && it.conversationKey == viewModel.conversation.thread) {
                                actionBar_status.text = getString(R.string._lastSeenAnHourAgo, timeAgo(context!!, it.time))
                            }
                        }
                        is KickedFromChannel -> {
                            if (it.conversationKey == viewModel.conversation.thread) {
                                editText.isEnabled = false


                                MessageDialog(
                                    context!!,
                                    getString(R.string.eviction_notice),
                                    getString(R.string.eviction_desc),
                                    false,
                                    DialogInterface.OnCancelListener { viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK)) }).show()
                            }
                        }
                    }
                }.addTo(disposables)

            }
            "single"->{

                // Presence status 0 shows a last-seen time; any other status shows online. The
                // text is kept in statusText for the typing reset.
                viewModel.listenToUserStatus()

                val d = viewModel.socketServiceEvents.filter { it is PresenceEvent }.map { it as PresenceEvent }
                    .observeOn(AndroidSchedulers.mainThread()).subscribe {

                        statusText = if(it.status== 0) getString(R.string.last_seen_status, timeAgo(context!!,it.lastSeen)) else getString(R.string.online)
                        actionBar_status.text = statusText

                    }

                d.addTo(disposables)


            }
        }


        // A received typing event shows the typing label. Each event also schedules a 500 ms reset
        // to statusText, which only happens in single chats; groups keep the typing label until
        // the next status update.
        val m = viewModel.getTypingObservable(viewModel.conversation.thread).subscribe { m ->

            if (activity == null) return@subscribe

            if (m.direction == MessageDirection.RECEIVED) {
                actionBar_status.text = getString(R.string._typing)
            }

        Flowable.just(1).delay(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (conversation.type == "single") {
                actionBar_status.text = statusText
            }
        }.addTo(disposables)

    }
        m.addTo(disposables)


        // Back saves the trimmed draft and hides the keyboard before asking to go back.
        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    viewModel.saveDraft(editText.text.toString().trim())
                    KeyboardHelper().hideKeyboard(activity!!)
                    viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
                }
            })

        actionbarHolder.setOnClickListener(this)

        // A conversation without a target uses -1, which never equals a user id, so it gets the
        // normal header.
        val convId = if(conversation.targetId==null) -1L else conversation.targetId

        // currentUser must be loaded before the view is built.
        val iv = viewModel.currentUser!!

        val userId = iv.userId

        // A chat whose target is the current user gets the saved-messages style and no status
        // line.
        if(convId==null || userId!=convId){

            val profilePic = actionBar_profile_pic

            val photo = viewModel.conversation.targetPhoto
            val name = viewModel.conversation.targetName
            profilePic.loadAvatar(photo, name, viewModel.conversation.thread)

            actionBar_name.text = viewModel.conversation.targetName

            actionBar_status.visibility = View.VISIBLE
        }else{
            // Chat with the current user itself
            actionBar_profile_pic.showSavedMessageStyle(textView = actionBar_name)
            actionBar_status.visibility = View.GONE
        }

    }

    /**
     * Forwards message into conversation h. A message that was itself a forward keeps its original
     * source; any other message gets a new reference to this conversation.
     */
    private fun sendReferencedMessage(
        h: ConversationMessageTarget,
        message: Message
    ) {

        val dto = if(message.referenceType=="forward" && message.source!=null) message.source else createMessageReference(message)

        val replyToConv = h.conversation
        val replyToMsg = message.content
        val key = replyToConv.type
        // A target conversation without a target id is sent with -1.
        val convId:Long = if (replyToConv.targetId == null) -1 else replyToConv.targetId!!

        sendMessage(
            replyToMsg,
            key,
            convId = convId,
            username = replyToConv.thread,
            dto = dto)
    }

    /**
     * Builds the forward source. Channels give type 2 with the channel's thread, photo and name;
     * single chats give type 0 and groups type 1 with the sender's details. The sender must be
     * stored locally, or the !! throws.
     */
    private fun createMessageReference(message: Message): Source {

        return if(viewModel.conversation.type=="channel"){
            val chatAbSource = Source.Chat(
                viewModel.conversation.thread,
                viewModel.conversation.targetPhoto,
                viewModel.conversation.targetPhoto,
                message.globalId,
                null,
                null,
                null,
                viewModel.conversation.targetName,
                null)

            Source(2,chatAbSource)
        }else{
            val target = viewModel.getUserById(message.senderId)!!
            val type = if(viewModel.conversation.type=="single") 0 else 1
            val id: Long = target.userId
            val profileImg: String? = target.photo
            val imageAlt = target.fullName
            val username:String = target.username
            val phone = target.phone
            val color:String = target.photo
            val chatAbSource = Source.Chat(null,username, color,null,id,profileImg, imageAlt,null,phone)
            Source(type,chatAbSource)
        }
    }

    /**
     * The view model call depends on lastAction. "reply" sends with bottomSheetMessage as the
     * target. "forward" sends bottomSheetMessage's own meta and type and ignores meta and i. Only
     * "forward" uses convId, username and dto.
     */
    private fun sendMessage(replyToMsg: String, replyToConvKey: String,
                            meta: Meta? = null, i: Int = 0, convId: Long = 0, username: String = viewModel.conversation.thread, dto: Source? = null) {
        when(lastAction){
            "reply"->{ viewModel.sendMessage(replyToMsg,"reply",bottomSheetMessage!!.globalId,replyToConvKey,meta,i,bottomSheetMessage) }
            "none"->{ viewModel.sendMessage(replyToMsg,"none","",replyToConvKey,meta, i) }
            "forward"->{ viewModel.sendMessage(replyToMsg, "forward",bottomSheetMessage!!.globalId,replyToConvKey,bottomSheetMessage!!.meta, bottomSheetMessage!!.type,bottomSheetMessage,convId,username,dto)  }
            else -> throw RuntimeException("Invalid Chat Reference View Type")
        }
    }

    /**
     * Sets up two streams. Text changes keep the input state and icon in step and send typing
     * notices. Links found in the text trigger a preview request.
     */
    private fun setupConversationState() {

        Flowable.create(FlowableOnSubscribe<String> { emitter ->
            requireView().findViewById<EmojiEditText>(R.id.editText).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // While editing, the send icon stays and the state is not changed.
                    if (inputState == InputState.STATE_EDIT_MESSAGE) {
                        requireView().findViewById<ImageView>(R.id.holder2).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_send_message))
                    } else {

                        // Non-blank text switches to send and looks for a link. Blank text hides
                        // the reply bar and switches back to attach.
                        inputState = if (s.isNotBlank()) {
                            requireView().findViewById<ImageView>(R.id.holder2).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_send_message))
                            // search

                            linkMatcher = Pattern.compile("(https?:\\/\\/)?(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)",
                                    Pattern.CASE_INSENSITIVE).matcher(s)

                            // Only the first match is used. For example, "see example.com now"
                            // emits "example.com".
                            if (linkMatcher.find()) {
                                val url = linkMatcher.group()
                                searchSubject.onNext(url)
                            }

                            InputState.STATE_SEND
                        } else {
                            requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain).hide()
                            requireView().findViewById<ImageView>(R.id.holder2).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_attach))

                            InputState.STATE_ATTACH
                        }
                    }

                    // Every change is emitted, including in edit state. sendTyping runs once 3
                    // seconds after the last change.
                    emitter.onNext(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })


        }, BackpressureStrategy.BUFFER)
                .debounce(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.sendTyping()
                }

        // An identical link in a row is ignored, and a link goes through only after a one-second
        // pause. The preview result is stored in the view model and shown in the reply bar area.
        searchSubject.ioMainFlowable()
                // Only emit to observer if value changed
                .distinctUntilChanged()
                // Wait 1s to push value
                .debounce(1000, TimeUnit.MILLISECONDS)
                .subscribe { b ->

                    currentDisposable = viewModel.fetchLinkPreview(b).ioMainSingle().subscribe({
                        it.run {
                            // The preview keeps the text that was matched as its originalUrl.
                            originalUrl = b
                            viewModel.setLinkPreview(it)
                            showReplyPreview(this)
                        }
                    }, { it.printStackTrace() })

                }

    }


    /**
     * Builds the message menu for bottomSheetMessage, then removes items that do not apply to the
     * message or to the user's access level.
     */
    private fun showMessageMenu() {

        bottomSheetOpen = true


        val helper = KeyboardHelper()
        helper.attach(activity!!)
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).setPeekOnDismiss(true)
        menuSheetMsgClickView = MenuSheetView(context, MenuSheetView.MenuType.LIST, null) {
            // A tap on an expanded sheet drops it back to the peek height.
            if (requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).state == BottomSheetLayout.State.EXPANDED) requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).peekSheet()


            when (it.itemId) {
                R.id.reply -> {
                    showReplyBar()
                    lastAction = "reply"
                }
                R.id.forward -> {
                    // A menu forward sends only bottomSheetMessage, not the selection.
                    isForwardSelection = false
                    Handler().postDelayed(
                            {
                                ShareBottomSheetFragment.newInstance(messageSubject, "forward").show(childFragmentManager, R.id.bottomSheetLayout)
                            },
                            500)

                }
                R.id.copy -> {
                    try {
                        val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("Larkspur", bottomSheetMessage!!.content)
                        clipboard.setPrimaryClip(clip)
                        Toaster.show(context!!, getString(R.string.copied_to_clipboard), 4)
                    } catch (e : Exception ) {
                        e.printStackTrace()
                    }
                }
                R.id.download -> {

                    openOrSaveAttachment(bottomSheetMessage!!, bottomSheetMessage!!.type)

                }
                R.id.delete -> {

                    // In single chats, and for members, delete-for-everyone is offered only on the
                    // user's own message. Other access levels always get it.
                    canDeleteForEveryone = if (viewModel.conversation.type == "single") {
                        viewModel.userSession.user!!.userId == bottomSheetMessage!!.senderId
                    } else if (viewModel.conversation.accessLevel == "member") {
                        viewModel.userSession.user!!.userId == bottomSheetMessage!!.senderId
                    } else {
                        true
                    }

                    CheckConfirmDialog(context!!, canDeleteForEveryone, { delete_for_everyone: Boolean ->
                        viewModel.requestMessageDeletion(bottomSheetMessage!!, delete_for_everyone)
                        // The row is removed from the list and the adapter at once, without
                        // waiting for the server. selectedPosition must still be the message's
                        // index.
                        viewModel.messages.removeAt(selectedPosition!!)
                        viewModel.listChanges.onNext(Triple(ListChangeType.REMOVE, selectedPosition!!, -1))
                    }).show()
                }
                R.id.attach -> {
                    // The attach item opens the edit bar for this message.
                    showEditMessageBar()
                }
                R.id.pin -> {
                    // Pins the message in its thread; false is passed as the third argument.
                    viewModel.requestPinMessage(bottomSheetMessage!!.globalId, bottomSheetMessage!!.thread, false)
                }
            }
            true
        }

        menuSheetMsgClickView.inflateMenu(R.menu.menu_conversation)

        // Download is kept only when getPriorityLevel() is 64.
        if ( bottomSheetMessage == null || bottomSheetMessage!!.getPriorityLevel() != 64) {
            menuSheetMsgClickView.menu.removeItem(R.id.download)
            menuSheetMsgClickView.updateMenu()
        }

        // Attach (edit) is only kept for the user's own messages (direction 0) with a type from 0
        // to 3; the status bits of a sent message are never 0.
        if (bottomSheetMessage == null || bottomSheetMessage!!.direction != 0 || bottomSheetMessage!!.type !in 0..3) {
            menuSheetMsgClickView.menu.removeItem(R.id.attach)
            menuSheetMsgClickView.updateMenu()
        }

        // Members cannot pin. Channel members also lose reply and delete.
        if (viewModel.conversation.accessLevel == "member") {
            menuSheetMsgClickView.menu.removeItem(R.id.pin)
            menuSheetMsgClickView.updateMenu()

        }


        if (viewModel.conversation.type == "channel" && viewModel.conversation.accessLevel == "member") {
            menuSheetMsgClickView.menu.removeItem(R.id.reply)
            menuSheetMsgClickView.menu.removeItem(R.id.delete)

            menuSheetMsgClickView.updateMenu()
        }

        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).showWithSheetView(menuSheetMsgClickView)
    }


    /**
     * Copies a downloaded attachment into the app's folder under public Pictures. Types 1, 2, 3
     * and 6 map to their meta classes and any other type throws. A file not yet on disk starts a
     * download instead.
     */
    private fun openOrSaveAttachment(conversation : Message, type: Int) {
        val fileLocalPath : File
        val fileType: String
        when(type) {

            1 -> {
                fileType = getString(R.string.photo)

                fileLocalPath = File((conversation.meta as ImageMeta).localPath)
            }
            2 -> {
                fileType = getString(R.string.video)

                fileLocalPath = File((conversation.meta as VideoMeta).localPath)

            }
            3 -> {
                fileType = getString(R.string.audio)

                fileLocalPath = File((conversation.meta as AudioMeta).localPath)
            }
            6 -> {
                fileType = getString(R.string.voice)

                fileLocalPath = File((conversation.meta as VoiceMeta).localPath)

            }
            else -> throw  RuntimeException("")
        }

        if (!fileLocalPath.exists()) {

            viewModel.startDownload(context, conversation )

            return
        }


        val dir = File("${Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)}/${getString(R.string.app_name)}")


        // Copies only when the folder exists or can be created; otherwise nothing happens and no
        // toast is shown.
        if (if (dir.exists()) true else dir.mkdirs()) {
            val name = fileLocalPath.name

            copyFile(fileLocalPath, File(dir, name))

            Toaster.show(context!!, getString(R.string.saved_to_gallery, fileType.toUpperCase()), 1)

        }
    }


    /**
     * Creates the destination's folder and file, then copies the whole source from position 0. The
     * finally block closes both channels even when the copy throws.
     */
    @Throws(IOException::class)
    fun copyFile(sourceFile: File, destFile: File) {
        if (!destFile.parentFile.exists())
            destFile.parentFile.mkdirs()

        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        var source: FileChannel? = null
        var destination: FileChannel? = null

        try {
            source = FileInputStream(sourceFile).channel
            // Opening a FileOutputStream empties an existing destination first, so an older copy
            // is overwritten.
            destination = FileOutputStream(destFile).channel
            destination!!.transferFrom(source, 0, source!!.size())
        } finally {
            if (source != null) {
                source!!.close()
            }
            if (destination != null) {
                destination!!.close()
            }

        }
    }

    /**
     * Builds the contact message menu and sets inputEnabled, so openMessageByType does not build
     * it again.
     */
    private fun showContactMenu() {

        inputEnabled = true
        val keyboard = KeyboardHelper()
        keyboard.attach(activity!!)
        val layout = requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
        layout.peekOnDismiss = true
        menuSheetContactMsgClickView = MenuSheetView(
            context,
            MenuSheetView.MenuType.LIST,
            null,
            object : MenuSheetView.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    val sheet = requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
                    if (sheet.isSheetShowing) {
                        // The sheet is dismissed before the chosen action starts.
                        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).dismissSheet()
                    }
                    // Menu items: call, copy the number, send an SMS
                    val itemId = item.itemId
                    // The item id is compared with three literal ids. The outer else dials the
                    // contact's phone with a tel: URI, the middle else copies it, and the
                    // innermost match opens an sms: URI. Any other id does nothing.
                    if (itemId != 2131362421) {
                        if (itemId != 2131362424) {
                            if (itemId == 2131362428) {
                                val message = bottomSheetMessage!!
                                val user = message.meta as ContactMeta
                                startActivity(
                                    Intent(
                                        "android.intent.action.VIEW",
                                        Uri.fromParts("sms", user.phone, null as String?)
                                    )
                                )
                            }
                        } else {
                            val message = bottomSheetMessage!!
                            val user = message.meta as ContactMeta
                            try {
                                val context = this@ChatFragment.context!!
                                val manager =
                                    context.getSystemService("clipboard") as ClipboardManager
                                val data = ClipData.newPlainText("ExampleCorp", user.phone)
                                manager.setPrimaryClip(data)
                                val context1 = this@ChatFragment.context!!
                                val text = getString(R.string.copied_to_clipboard)
                                Toaster.show(context1, text, 4)
                            } catch (e1: Exception) {
                                e1.printStackTrace()
                            }

                        }
                    } else {
                        val message = bottomSheetMessage!!
                        val user = message.meta as ContactMeta
                        startActivity(
                            Intent(
                                "android.intent.action.VIEW",
                                Uri.fromParts("tel", user.phone, null as String?)
                            )
                        )
                    }
                    return true
                }
            })

        // The menu is inflated from a literal resource id.
        menuSheetContactMsgClickView.inflateMenu(2131623944)
    }

    /**
     * The popup is bound to the fragment's root view and to the input field.
     */
    private fun initEmojiPopup(view: View) {
        emojiPopup = EmojiPopup.Builder.fromRootView(view).build(
            requireView().findViewById<EmojiEditText>(R.id.editText)
        )
    }

    /**
     * The request code and both flags go to FilePickerActivity unchanged.
     */
    private fun openFilePicker(requestCode: Int, mediaType: FilePickerActivity.FilePickerMediaType, flag1: Boolean, flag2: Boolean) {
        FilePickerActivity.start(
            this as Fragment,
            requestCode,

            mediaType,
            flag1,
            flag2
        )
    }

    private fun showEditMessageBar() {
        // Set before the text is filled in below, so the text watcher keeps the send icon and does
        // not switch to the send state.
        inputState = InputState.STATE_EDIT_MESSAGE

        val layout = requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain)
        var i1 = 0
        layout.setVisibility(0)
        val title = requireView().findViewById<StyledTextView>(R.id.replyTitleMain)
        title.setText(getString(2131886268))
        requireView().findViewById<ImageView>(R.id.replyCloseMain)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    val layout =
                        this@ChatFragment.requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain)
                    // Closing hides the bar, clears the input and returns to the attach state.
                    layout.setVisibility(8)
                    val text = this@ChatFragment.requireView().findViewById<EmojiEditText>(R.id.editText)
                    val text1: Editable = text.text!!
                    text1.clear()
                    inputState = InputState.STATE_ATTACH
                }
            })
        val image = requireView().findViewById<ImageView>(R.id.replyImageMain)
        image.setVisibility(0)
        val image2 = requireView().findViewById<ImageView>(R.id.replyImageMain)
        val context = context!!
        image2.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                2131233429
            )
        )
        val subtitle = requireView().findViewById<StyledTextView>(R.id.replySubtitleMain)
        val ai1 = bottomSheetMessage
        val s2: String? = ai1?.content
        // The message content must be non-null. Non-empty content is shown as the subtitle; empty
        // content shows a fixed string instead.
        val s2NonNull: String = s2!!
        val s3: String?
        if (s2NonNull.length > 0) {
            i1 = 1
        }
        val ai2 = bottomSheetMessage
        if (i1 != 0) {
            s3 = ai2?.content
        } else {
            s3 = getString(2131886499)
        }
        subtitle.setText(s3)
        val text = requireView().findViewById<EmojiEditText>(R.id.editText)
        val ai3 = bottomSheetMessage
        // The input starts with the message's current text for editing.
        text.setText(ai3?.content)
    }

    /**
     * Shows the reply bar for bottomSheetMessage: the sender's name as title, the message's
     * display text and a thumbnail.
     */
    private fun showReplyBar() {
        val layout = requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain)
        layout.setVisibility(0)
        val ai1 = bottomSheetMessage!!
        val v1 = ai1.senderId
        val f = viewModel
        val user: User2 = f.currentUser!!
        val title: String
        // The current user's own name comes from currentUser. Other senders are looked up by id;
        // if the lookup returns null, StringBuilder appends the text "null" for each name part.
        if (v1 == user.userId) {
            val builder = StringBuilder()
            val f1 = viewModel
            val ah2 = f1.currentUser!!
            val builder1 = builder.append(ah2.firstName).append(" ")
            val f2 = viewModel
            val ah3 = f2.currentUser!!
            title = builder1.append(ah3.lastName).toString()
        } else {
            val builder = StringBuilder()
            val f1 = viewModel
            val ai2 = bottomSheetMessage!!
            val ah2 = f1.getUserById(ai2.senderId)
            val builder1 = builder.append(ah2?.firstName).append(" ")
            val f2 = viewModel
            val ai3 = bottomSheetMessage!!
            val ah3 = f2.getUserById(ai3.senderId)
            title = builder1.append(ah3?.lastName).toString()
        }
        requireView().findViewById<ImageView>(R.id.replyCloseMain)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val layout =
                        this@ChatFragment.requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain)
                    layout.setVisibility(8)
                    // Closing the reply bar also sets lastAction back to "none".
                    lastAction = "none"
                }
            })
        val titleView = requireView().findViewById<StyledTextView>(R.id.replyTitleMain)
        titleView.setText(title)
        val subtitle = requireView().findViewById<StyledTextView>(R.id.replySubtitleMain)
        val ai2 = bottomSheetMessage!!
        val context = context!!
        subtitle.setText(ai2.getDisplayText(context))
        val image = requireView().findViewById<ImageView>(R.id.replyImageMain)
        image.setVisibility(0)
        val ai3 = bottomSheetMessage!!
        val image3 = requireView().findViewById<ImageView>(R.id.replyImageMain)
        // Type 0 hides the image inside loadMessageImage, so it is shown again below with a fixed
        // icon.
        loadMessageImage(ai3, image3)
        val ai4 = bottomSheetMessage
        if (ai4 != null && ai4.type == 0) {
            requireView().findViewById<ImageView>(R.id.replyImageMain)
                .setImageResource(2131233519)
            val image4 = requireView().findViewById<ImageView>(R.id.replyImageMain)
            image4.setVisibility(0)
        }
    }

    /**
     * A pin shows the bar with the message's text and thumbnail. The message must be non-null
     * then, or the method throws after making the bar visible. An unpin hides the bar and calls
     * unpinMessage.
     */
    private fun updatePinnedBar(unpin: Boolean, message: Message?) {
        if (!unpin) {
            val layout = requireView().findViewById<ConstraintLayout>(R.id.pinMessageWrapperMain)
            layout.setVisibility(0)
            if (message == null) {
                throw NullPointerException()
            }
            val title = requireView().findViewById<StyledTextView>(R.id.pinMessageTitleMain)
            title.setText(getString(2131886555))
            val subtitle = requireView().findViewById<StyledTextView>(R.id.pinMessageSubtitleMain)
            val context = context!!
            subtitle.setText(message.getDisplayText(context))
            val image = requireView().findViewById<ImageView>(R.id.pinMessageImageMain)
            image.setVisibility(0)
            val image2 = requireView().findViewById<ImageView>(R.id.pinMessageImageMain)
            loadMessageImage(message, image2)

            // The close button and the bar itself are handled by listener classes that get the
            // message and this fragment.
            requireView().findViewById<ImageView>(R.id.pinMessageCloseMain).setOnClickListener(PackSendClickListener(message, this))


            requireView().findViewById<ConstraintLayout>(R.id.pinMessageWrapperMain).setOnClickListener(PackShareClickListener(message, this))

        } else {
            val layout = requireView().findViewById<ConstraintLayout>(R.id.pinMessageWrapperMain)
            layout.setVisibility(8)
            val f = viewModel
            f.unpinMessage()
        }
    }

    /**
     * Fills view with a preview for the message type. Images and videos prefer the local file
     * while it exists, stickers load their icon, and other types 3 to 8 get fixed icons. Types
     * outside 0 to 8 leave the view unchanged.
     */
    private fun loadMessageImage(message: Message, view: ImageView) {
        val type = message.type
        when (type) {
            0 -> view.setVisibility(8)
            1 -> {
                val meta = message.meta as ImageMeta
                // Prefer the local copy while the file is still there
                val s2 = if (meta.localPath.length == 0) {
                    meta.remoteThumbUrl
                } else {
                    val file = File(meta.localPath)
                    if (file.isFile && file.exists()) meta.localPath else meta.remoteThumbUrl
                }
                val context = context!!
                GlideApp.with(context).load(s2).into(view)
            }
            2 -> {
                val meta = message.meta as VideoMeta
                val s2 = if (meta.localPath.length == 0) {
                    meta.remoteThumbUrl
                } else {
                    val file = File(meta.localPath)
                    if (file.isFile && file.exists()) meta.localPath else meta.remoteThumbUrl
                }
                val context = context!!
                GlideApp.with(context).load(s2).into(view)
            }
            3 -> view.setImageResource(2131233405)
            4 -> view.setImageResource(2131233438)
            5 -> {
                val context = context!!
                val manager = GlideApp.with(context)
                val meta = message.meta as StickerMeta
                manager.load(meta.icon).into(view)
            }
            6 -> view.setImageResource(2131233545)
            7 -> view.setImageResource(2131233423)
            8 -> view.setImageResource(2131233466)
        }
    }

    private fun handlePickedMedia(data: Intent) {
        // The "des" extra is required, or the !! throws. The extras are checked in the order
        // image, audio, video, file, and the first match is sent as type 1, 3, 2 or 4.
        val des = data.getStringExtra("des")!!
        when {
            data.hasExtra("image_path") -> {
                val path = data.getStringExtra("image_path")!!
                viewModel.sendMediaMessage(
                    1,
                    path,
                    des,
                    "none",
                    "",
                    viewModel.conversation.type,
                    ""
                )
            }
            data.hasExtra("audio_path") -> {
                val path = data.getStringExtra("audio_path")!!
                viewModel.sendMediaMessage(
                    3,
                    path,
                    des,
                    "none",
                    "",
                    viewModel.conversation.type,
                    ""
                )
            }
            data.hasExtra("video_path") -> {
                val path = data.getStringExtra("video_path")!!
                // Videos and files also need their thumbnail path extras.
                val videoImagePath = data.getStringExtra("video_image_path")!!
                viewModel.sendMediaMessage(
                    2,
                    path,
                    des,
                    "none",
                    "",
                    viewModel.conversation.type,
                    videoImagePath
                )
            }
            data.hasExtra("file_path") -> {
                val path = data.getStringExtra("file_path")!!
                val imagePath = data.getStringExtra("file_image_path")!!
                viewModel.sendMediaMessage(
                    4,
                    path,
                    des,
                    "none",
                    "",
                    viewModel.conversation.type,
                    imagePath
                )
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing data Intent ends handling for every request code, including a cancelled pick.
        if (data == null) return
        when (requestCode) {
            FilePickerActivity.REQUEST_CODE -> { // file picker result
                if (resultCode == Activity.RESULT_OK) {
                    when (FilePickerActivity.getMediaType(data)) {
                        FilePickerMediaType.PHOTO -> {
                            // A picked photo is cropped to a 1:1 aspect ratio. The crop result
                            // comes back under 1021.
                            val result = FilePickerActivity.getSelectedFiles(data)
                            val cropBuilder = CropImage.activity(Uri.fromFile(File(result.first())))
                                .setAspectRatio(1, 1)
                            startActivityForResult(cropBuilder.getIntent(context!!), 1021)
                        }
                        FilePickerMediaType.VIDEO -> {
                            val result = FilePickerActivity.getSelectedFiles(data)
                            // A thumbnail is made from the first video and saved as a JPEG at
                            // quality 100, named by the current time in milliseconds.
                            val visualThumbnail = ThumbnailUtils.createVideoThumbnail(
                                result.first(),
                                MediaStore.Video.Thumbnails.MINI_KIND
                            )

                            try {
                                val path = mediaDirectory(MediaType2.VIDEOSHOTS)
                                val fileoutputTime = System.currentTimeMillis()
                                val file = File(path, "VideoThumbnail$fileoutputTime.jpg")
                                val fileOutPutStream = FileOutputStream(file)
                                // When no thumbnail can be made, the empty file's path is still
                                // passed to the compose screen.
                                if (visualThumbnail != null) {
                                    visualThumbnail.compress(
                                        Bitmap.CompressFormat.JPEG,
                                        100,
                                        fileOutPutStream
                                    )
                                    fileOutPutStream.flush()
                                    fileOutPutStream.close()
                                    visualThumbnail.recycle()
                                }
                                MediaComposeActivity.start(
                                    this,
                                    FilePickerMediaType.VIDEO,
                                    file.absolutePath,
                                    result.first()
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        FilePickerMediaType.AUDIO -> {
                            val result = FilePickerActivity.getSelectedFiles(data)
                            try {
                                MediaComposeActivity.start(
                                    this,
                                    FilePickerMediaType.AUDIO,
                                    "",
                                    result.first()
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        FilePickerMediaType.FILE -> {
                            val result = FilePickerActivity.getSelectedFiles(data)
                            try {
                                MediaComposeActivity.start(
                                    this,
                                    FilePickerMediaType.FILE,
                                    "",
                                    result.first()
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
            1021 -> { // crop result, handed on to the photo editor
                data.let {
                    // The cropped image's path goes to the photo editor, whose result comes back
                    // under 1020. This request code does not check resultCode.
                    val result = CropImage.getActivityResult(it)
                    val resultUri = result.uri
                    val intent = Intent(context, PhotoEditorActivity::class.java).apply {
                        putExtra("file", resultUri.path)
                    }
                    startActivityForResult(intent, 1020)
                }
            }
            1020 -> { // photo editor result
                if (resultCode == Activity.RESULT_OK) {
                    data.let {
                        val imagePath = it.getStringExtra("imagePath")!!
                        // The edited image goes to the compose screen as a photo.
                        MediaComposeActivity.start(this, FilePickerMediaType.PHOTO, "", imagePath)
                    }
                }
            }
            9823 -> { // media ready to be sent
                if (resultCode == Activity.RESULT_OK) {
                    // The composed media is sent through handlePickedMedia.
                    handlePickedMedia(data)
                }
            }
        }
    }

    /**
     * Chooses what a tap on an attachment does from its priority level. At 64 it opens the file if
     * present and otherwise downloads it. At 128 it downloads when direction is 1 or status is
     * non-zero, and otherwise queues an upload. At 32 or 16 it cancels the download or upload. All
     * other cases open the message.
     */
    @Throws(IOException::class)
    private fun handleAttachmentClick(position: Int, attachedMessage: Message) {
        if (attachedMessage.isDownloadable() &&
            attachedMessage.getPriorityLevel() == 64
        ) {
            // getMediaUrl must not be null for downloadable messages at level 64.
            val file = File(attachedMessage.getMediaUrl()!!)
            if (file.exists()) {
                openMessageByType(position, attachedMessage)
            } else {
                DownloadService.startDownload(
                    context!!,
                    attachedMessage
                )
            }

        } else if (attachedMessage.isDownloadable() &&
            attachedMessage.getPriorityLevel() == 128
        ) {
            if (attachedMessage.direction == 1 || attachedMessage.status != 0) {
                DownloadService.startDownload(
                    context!!,
                    attachedMessage
                )
            } else {
                UploadService.enqueue(
                    context!!,
                    attachedMessage
                )
            }

        } else if (attachedMessage.isDownloadable()
            &&
            attachedMessage.getPriorityLevel() in arrayOf(
                32,
                16
            )
        ) {
            if (attachedMessage.direction == 1) {
                DownloadService.cancelDownload(
                    context!!,
                    attachedMessage
                )
            } else {
                UploadService.cancel(
                    context!!,
                    attachedMessage
                )
            }
        } else {
            openMessageByType(position, attachedMessage)
        }
    }

    /**
     * Opens a message by type. Images and videos open the media viewer; type 3 plays audio; type 4
     * hands the file to another app; type 6 plays voice; type 7 shows the contact menu.
     */
    @Throws(IOException::class)
    private fun openMessageByType(position: Int, attachedMessage: Message) {
        when (attachedMessage.type) {
            1, 2 -> {
                // The viewer gets every image and video message in list order, plus the index of
                // the tapped one within that filtered list.
                val attachedFilesList = chatRecyclerAdapter.messages.filter {
                    it.first!!.type == 1 || it.first!!.type == 2
                }
                val linkPosition = attachedFilesList.indexOfFirst {
                    it.first!!.globalId == attachedMessage.globalId
                }

                viewModel.navEvents.onNext(
                    NavigationRequest(
                        NavigationRequest.NavEvent.OPEN_MEDIA,
                        arrayOf(
                            attachedFilesList.map { it.first },
                            linkPosition
                        )
                    )
                )
            }
            3 -> {
                viewModel.playAudioMessage(context, attachedMessage)
            }
            4 -> try {
                val file = File(attachedMessage.getMediaUrl()!!)
                var mimetype =
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.name))

                mimetype = mimetype ?: "*/*"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority is the app's package name followed by ".fileProvider". The intent
                // grants the receiving app read access to this URI.
                val pathUri = FileProvider.getUriForFile(
                    context!!,
                    "${context!!.applicationContext.packageName}.fileProvider",
                    file
                )
                intent.setDataAndType(pathUri, mimetype)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // The missing handler is logged and the user is told.
                Timber.d("No handler for this type of file.")
                Toaster.show(context!!, getString(R.string.no_app_for_file), 3)
            }
            6 -> {
                viewModel.voicePlayer.play(
                    attachedMessage,
                    audioWaveViews?.get(attachedMessage.globalId)
                )
            }
            7 -> {
                bottomSheetMessage = attachedMessage
                selectedPosition = position
                // The contact menu is built once and reused until inputEnabled is reset by a file
                // pick or a location send.
                if (!inputEnabled) {
                    showContactMenu()
                }
                requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).showSheet(
                    menuSheetContactMsgClickView
                )
            }
        }
    }

    /**
     * Showing the attach choices hides the album send holder. Hiding them also closes the bottom
     * sheet.
     */
    private fun toggleAttachMenu() {
        if (requireView().findViewById<View>(R.id.include_attach_menu).visibility == View.GONE) {
            requireView().findViewById<RelativeLayout>(R.id.rel_send_holder).visibility = View.GONE
            requireView().findViewById<View>(R.id.include_attach_menu).visibility = View.VISIBLE
            animateIn(requireView().findViewById(R.id.include_attach_menu))
        } else {
            requireView().findViewById<View>(R.id.include_attach_menu).visibility = View.GONE
            animateOut(requireView().findViewById(R.id.include_attach_menu))
            requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).close()
        }
    }

    /**
     * Updates the selection label. The send holder shows for a positive count and hides at zero,
     * animating only when its visibility actually changes.
     */
    private fun updateSelectedCount(selectedCount: Int) {
        requireView().findViewById<TextView>(R.id.tv_selected_photo).text =
            getString(R.string.selected_photos, selectedCount)
        when {
            selectedCount > 0 -> {
                if (requireView().findViewById<RelativeLayout>(R.id.rel_send_holder).visibility == View.GONE) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_send_holder).visibility = View.VISIBLE
                    animateIn(requireView().findViewById<RelativeLayout>(R.id.rel_send_holder))
                }
            }
            selectedCount == 0 -> {
                if (requireView().findViewById<RelativeLayout>(R.id.rel_send_holder).visibility == View.VISIBLE) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_send_holder).visibility = View.GONE
                    animateOut(requireView().findViewById<RelativeLayout>(R.id.rel_send_holder))
                }
            }
        }
    }

    /**
     * Closes any open sheet, then opens the chosen one 500 ms later on the main thread.
     */
    private fun openAttachType(type: AttachType) {
        isScrollEnabled = false
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).close()
        // wait for the sheet to close before opening the chosen picker
        Single.just(true).delay(500, TimeUnit.MILLISECONDS).ioMainSingle()
            .subscribe({
                when (type) {
                    AttachType.GALLERY -> {
                        showAlbumPicker()
                    }
                    AttachType.FILE -> {
                        attachFileBSheetFragment.show(childFragmentManager, 2131362005)
                    }
                    AttachType.CONTACT -> {
                        showUserSearch()
                    }
                    else -> {
                        attachLocationBSheetFragment.show(
                            childFragmentManager,
                            2131362005
                        )
                    }
                }
            }, { it.printStackTrace() })
    }

    /**
     * Resets the album state, loads the device image buckets into a three-column grid, and adds
     * the attach choices to the sheet.
     */
    private fun showAlbumPicker() {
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
            DeviceDataSource(context!!).loadImageBuckets().ioMainSingle()
                .doOnSubscribe {
                    error.visibility = View.GONE
                    wait.visibility = View.VISIBLE
                }
                .doFinally { wait.visibility = View.GONE }
                .subscribe(Consumer {
                    mediaItems = it
                    if (mediaItems != null) {
                        albumAdapter = null
                        albumAdapter = GalleryImageSelectAdapter(context!!, mediaItems!!)
                        gridAdapter.adapter = albumAdapter!!.apply {
                            clickPublisher.subscribe {
                                when (it.first) {
                                    GalleryImageSelectAdapter.ClickAction.SELECT -> {
                                        // SELECT flips one image's selection and updates the
                                        // count. For example, a count of 2 rises to 3 on a new
                                        // pick and falls to 1 on an unpick.
                                        val selectedImg = mediaItems!![it.second]
                                        selectedImg.isEnabled = !mediaItems!![it.second]
                                            .isEnabled
                                        selectedCount = if (mediaItems!![it.second].isEnabled)
                                            selectedCount + 1
                                        else
                                            selectedCount - 1
                                        albumAdapter!!.notifyDataSetChanged()
                                        updateSelectedCount(selectedCount)

                                    }
                                    GalleryImageSelectAdapter.ClickAction.OPEN -> {
                                        // OPEN closes the sheet and crops that single image,
                                        // joining the same 1021 to 1020 chain as the file picker.
                                        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).dismissSheet()
                                        CropImage.activity(
                                            Uri.fromFile(File(mediaItems!![it.second].path))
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


        // Grid item clicks do nothing; taps reach the adapter's clickPublisher instead.
        gridAdapter.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, _, _ -> }
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).addSheet(atc)
        // With the album come the other attach choices: a file, a contact or a place.
        if (include_attach_menu.visibility == View.GONE) toggleAttachMenu()

        // Disposing on hide stops the bucket load, so its callbacks no longer touch the views of a
        // sheet that was removed.
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
            .addOnSheetDismissedListener(DisposeOnSheetClosed(subscribe))

    }

    /**
     * Returns the selected images in mediaItems order. The album must have loaded, because
     * mediaItems is read with !!.
     */
    private fun getSelectedItemsList(): ArrayList<ChatNotification> {
        val selected: ArrayList<ChatNotification> = ArrayList()
        for (item in mediaItems!!) {
            if (item.isEnabled) selected.add(item)
        }
        return selected
    }

    /**
     * Requires both the loaded items and the adapter, since both are read with !!.
     */
    private fun clearMediaSelection() {
        for (item in mediaItems!!) {
            item.isEnabled = false
        }
        selectedCount = 0
        albumAdapter!!.notifyDataSetChanged()
    }

    /**
     * Opens a searchable contact sheet. Tapping a contact sends it as a type 7 message with a User
     * meta.
     */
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

        val subUser = DeviceDataSource(context!!).loadContacts().ioMainSingle()
            .doOnSubscribe {
                waitL.visibility = View.VISIBLE
                error.visibility = View.GONE
            }
            .doFinally { waitL.visibility = View.GONE }
            .subscribe({
                // Both lists start with the same contacts. contacts stays complete, and
                // failedMessages is what the adapter shows and the search rewrites.
                contacts.addAll(it)
                failedMessages.addAll(it)
                if (contacts.isNotEmpty()) {
                    grid.layoutManager = LinearLayoutManager(context)
                    chatAttachAdapter = ContactListAdapter(
                        context!!,
                        failedMessages,
                        viewModel.currentUser!!.userId
                    )
                    grid.adapter = chatAttachAdapter!!.apply {
                        clickPublisher.subscribe {
                            val selectedContact = chatAttachAdapter!!.contacts[it]
                            isScrollEnabled = false
                            requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).dismissSheet()
                            // The contact is sent as a new message, not as a reply.
                            lastAction = "none"
                            sendMessage(
                                "", viewModel.conversation.type, User(
                                    selectedContact.userId, selectedContact.phone,
                                    selectedContact.photo, selectedContact.username,
                                    selectedContact.firstName, selectedContact.lastName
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
        val sub2 = obs.ioMainFlowable()
            .subscribe({
                chatAttachAdapter?.apply {
                    // Matches first names case-insensitively. An empty query matches every
                    // contact, because every name contains "".
                    val newList = contacts.filter { s ->
                        s.firstName.toLowerCase().contains(it.toLowerCase())
                    }
                    // The diff is computed before the shown list is changed, then the list is
                    // refilled and the updates are dispatched to the adapter.
                    val res = DiffUtil.calculateDiff(StrictUserDiffCallback(failedMessages, newList))
                    failedMessages.clear()
                    failedMessages.addAll(newList)
                    res.dispatchUpdatesTo(this)
                }
            })
        sub2.addTo(subscriptions)

        // Both the contact load and the search stream are in subscriptions, which is handed to the
        // sheet's dismissal listener.
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).addSheet(atc)
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).addOnSheetDismissedListener(
            OnSheetHiddenListener(subscriptions))

    }


    private fun animateIn(view: View) {
        // Every call shares the one lazily loaded animation instance.
        view.startAnimation(showAnimation)
    }

    private fun animateOut(view: View) {
        view.startAnimation(hideAnimation)

    }

    /**
     * Uses the reply bar's views to show a link preview. A null link changes nothing. Closing the
     * preview disposes the pending fetch and stores an empty LinkPreview in the view model.
     */
    private fun showReplyPreview(link: LinkPreview?) {
        if (link != null) {

            // The description is limited to three lines and ends with an ellipsis.
            requireView().findViewById<StyledTextView>(R.id.replySubtitleMain).maxLines = 3
            requireView().findViewById<StyledTextView>(R.id.replySubtitleMain).ellipsize =
                TextUtils.TruncateAt.END
            requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.replyCloseMain)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain).visibility =
                            View.GONE
                        currentDisposable?.dispose()
                        viewModel.setLinkPreview(
                            LinkPreview()
                        )
                    }
                })
            requireView().findViewById<StyledTextView>(R.id.replyTitleMain).text = link.title
            requireView().findViewById<StyledTextView>(R.id.replySubtitleMain).text =
                link.description
            requireView().findViewById<ImageView>(R.id.replyImageMain).visibility = View.VISIBLE
            GlideHelper.with(context!!).load(link.image)
                .into(requireView().findViewById<ImageView>(R.id.replyImageMain))
        }

    }
}
