package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ContactListAdapter
import com.brivarex.chat.adapters.GalleryAdapter
import com.brivarex.chat.adapters.GroupMemberAdapter
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.attachments.AttachBottomSheet
import com.brivarex.chat.fragments.attachments.LocationShareFragment
import com.brivarex.chat.fragments.stickers.StickersFragment2
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.contacts.ContactsHelper
import com.brivarex.chat.helpers.dialogs.WaitDialog
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ChatViewModel
import com.brivarex.chat.viewmodel.ContactsViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.regex.Matcher

@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {


    /**
     * These fields are static, so every ChatFragment instance reads and writes the same chat key
     * and wave-view map.
     */
    companion object {
        private var chatId: String = ""
        fun setCurrentKey(key: String) {
            chatId = key
        }

        fun getCurrentKey(): String {
            return chatId
        }
        // Recreated on every onCreate of the fragment
        private lateinit var audioWaveViews: MutableMap<String,AudioWaveView>

        /**
         * Throws UninitializedPropertyAccessException if called before any ChatFragment has run
         * onCreate, because the map is lateinit.
         */
        fun getAudioWaveViews() : MutableMap<String,AudioWaveView> { return audioWaveViews }

    }
    /**
     * A PublishProcessor does not replay, so items emitted before a subscriber attaches are lost.
     */
    private val messageSubject: PublishProcessor<List<Any>> = PublishProcessor.create()
    /**
     * Created on first use; throws if that happens while the fragment has no context.
     */
    private val loadingDialog: WaitDialog by lazy { WaitDialog(context!!) }
    private lateinit var conversation: Conversation
    private lateinit var viewModel: ChatViewModel
    private lateinit var viewModelSticker : ContactsViewModel
    private lateinit var chatRecyclerAdapter: MessageAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var layoutManager: LinearLayoutManager? = null
    private lateinit var linkMatcher: Matcher

    enum class InputState { STATE_ATTACH, STATE_SEND, STATE_EDIT_MESSAGE }
    enum class AttachType {
        CONTACT, FILE, GALLERY_IMAGE_COUNT, LOCATION, GALLERY, NONE
    }

    private var isSelectMode: Boolean? = false
    private var lastAction: String = "none"
    private var inputState: InputState = InputState.STATE_ATTACH
    /**
     * Bound to the Looper of the thread that constructs the fragment.
     */
    private val handler = Handler()
    private var presentTime : Long = 0
    private val sessionId = "TAG_FRAGMENT"
    private var isFirstLoad = true

    private var disposable: Disposable? = null
    private var currentDisposable: Disposable? = null
    private val compositeDisposable = CompositeDisposable()
    private val uiDisposables = CompositeDisposable()
    private var contactListAdapter: ContactListAdapter? = null
    private var contactsHelper: ContactsHelper? = null
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    private var audioFile: File? = null
    private var stickersFragment: StickersFragment2? = null
    private var galleryAdapter: GalleryAdapter? = null
    private var messagePairs: ArrayList<MessagePair>? = null
    private var selectedCount = 0
    private var emojiPopup: com.vanniktech.emoji.e_2? = null
    private var selectedMessage: Message? = null
    private var selectedPosition: Int? = null
    private var isLoadingMore = false
    private var scrollPosition = 0
    private var hasAudioPermission = false
    private var hasStoragePermission = false
    private var isStickerShown = false
    private var isEmojiShown = false
    private var isAttachShown = false
    private var menuSheetView: MenuSheetView? = null
    private var attachSheetView: MenuSheetView? = null
    private var groupMemberAdapter: GroupMemberAdapter? = null
    private var inputText = ""
    private var selectedText = ""
    private val textProcessor: PublishProcessor<String> = PublishProcessor.create()
    /**
     * Both bottom sheets below receive this same processor, so their picks arrive on one stream.
     */
    private val attachProcessor: PublishProcessor<Triple<AttachType, AttachType, Any>> = PublishProcessor.create()
    private val attachFileBSheetFragment: AttachBottomSheet by lazy { AttachBottomSheet.newInstance(attachProcessor) }
    private val attachLocationBSheetFragment: LocationShareFragment by lazy { LocationShareFragment.newInstance(attachProcessor) }
    private var autoScroll = true
    private var members: MutableList<User2> = ArrayList()
    private var filteredMembers: MutableList<User2> = ArrayList()



    private val slideUpAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(context,R.anim.lazy_disappear)
    }

    private val slideDownAnimation: Animation by lazy { AnimationUtils.loadAnimation(context,R.anim.fade_out_down)  }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigns a fresh map to the shared static field, so wave views registered by any earlier
        // instance are dropped, including one still on screen.
        audioWaveViews = LinkedHashMap()
        hasAudioPermission = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // True only when storage write and contacts read are both granted. Both flags are read
        // once here and not refreshed.
        hasStoragePermission = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        val application = context!!.applicationContext as App
        // Scoped to this fragment, so the same view model instance survives configuration changes.
        viewModel = ViewModelProviders.of(this,AppViewModelFactory(application)).get(ChatViewModel::class.java)
       viewModelSticker = ViewModelProviders.of(this,AppViewModelFactory(application)).get(ContactsViewModel::class.java)
        arguments?.let {
            // Requires a "conversation" parcelable in the arguments; a missing one throws here.
            // With no arguments at all, conversation stays uninitialized and any later read
            // throws.
            conversation = it.getParcelable("conversation")!!
            viewModel.setConversation(conversation)
        }

        // Built after setConversation so the adapter gets viewModel.messages once the conversation
        // is set.
        chatRecyclerAdapter = MessageAdapter(context!!, viewModel.messages,viewModel)


        // Called last, once the conversation and adapter are in place.
        viewModel.subscribeToEvents()

    }
}
