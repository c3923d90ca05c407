package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.adapters.ChatRecyclerAdapter
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.entities.Mention
import com.brivarex.chat.entities.MessageObject
import com.brivarex.chat.entities.User
import com.brivarex.chat.entities.meta.LocationMeta
import com.brivarex.chat.entities.meta.StickerMeta
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.fragments.attach.AttachEvents
import com.brivarex.chat.helpers.ChangeType
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.NavigationEvent
import com.brivarex.chat.helpers.applySchedulers
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.BottomSheetListener
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.ui.ToastHelper
import com.brivarex.chat.viewmodel.ChatViewModel
import com.crashlytics.android.Crashlytics
import com.vanniktech.emoji.EmojiPopup
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.fragment_chat.*

@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {

    private lateinit var viewModel: ChatViewModel

    private lateinit var conversation: Conversation

    private lateinit var chatRecyclerAdapter: ChatRecyclerAdapter

    private lateinit var linearLayoutManager: LinearLayoutManager

    private val disposables = CompositeDisposable()

    // Nullable, but every read uses !!, so it must never be set to null. True means the sticker
    // panel is open in place of the keyboard.
    private var isSelectMode: Boolean? = false

    // Turned on when the bottom sheet reaches PEEKED and turned off when a file pick or a location
    // send starts.
    var inputEnabled: Boolean = false

    // The first element decides how the whole list is cast (User or ConversationMetaTarget), so
    // each emission must be non-empty and hold a single element type.
    private val shareMsgPublisher: PublishSubject<MutableList<Any>> = PublishSubject.create()

    // Decides what the holder2 button does: open attachments, send the typed text, or save an
    // edit.
    private var inputState: InputState = InputState.STATE_ATTACH


    private var hasStoragePermission: Boolean = false
    private var emojiPopup: EmojiPopup? = null
    // The first value picks the branch. The third is the payload: an AttachEvents for FILE and a
    // LocationMeta for LOCATION. Any other payload type fails the cast.
    private val attachPublisher: PublishSubject<Triple<AttachType, AttachType, Any>> = PublishSubject.create()

    enum class InputState {
        STATE_ATTACH,
        STATE_SEND,
        STATE_EDIT_MESSAGE
    }

    enum class AttachType {
        CONTACT,
        FILE,
        GALLERY_IMAGE_COUNT,
        LOCATION,
        GALLERY,
        NONE
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        setupRecordButton()

        setupActionBar(view)

        // background image
        GlideApp.with(context!!)
            .load(2131233536)
            .into(imgBackground)

        // A conversation without a userId passes -1.
        viewModel.loadMessages(conversation.id, conversation.userId ?: -1L)

        viewGallery.setOnClickListener(this)
        viewFile.setOnClickListener(this)
        viewContact.setOnClickListener(this)
        viewLocation.setOnClickListener(this)
        tvBlocked.setOnClickListener(this)
        img_clear_selected.setOnClickListener(this)
        img_send.setOnClickListener(this)
        fabArrowDown.setOnClickListener(this)
        bottomSheetLayout.onStateChangedListener = object : BottomSheetLayout.OnStateChangedListener {
            override fun onStateChanged(state: BottomSheetLayout.SheetState) {
                if (state == BottomSheetLayout.SheetState.PEEKED) {
                    inputEnabled = true
                }
            }
        }
        bottomSheetLayout.setBottomSheetListener(object : BottomSheetListener {
            override fun onSheetEvent(layout: BottomSheetLayout) {
                // Recording stops only when the attach menu is shown and its view is visible.
                if (isAttachMenuShown()) {
                    if (include_attach_menu.visibility == View.VISIBLE) {
                        stopRecording()
                    }
                }
            }
        })


        attachPublisher
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it.first) {
                    AttachType.FILE -> {
                        inputEnabled = false
                        stopRecording()
                        // Each AttachEvents value maps to one picker type. Adding an AttachEvents
                        // value means adding a branch here.
                        val filePickerType = when (it.third as AttachEvents) {
                            AttachEvents.FILE -> FilePickerActivity.FileType.FILE
                            AttachEvents.PHOTO -> FilePickerActivity.FileType.PHOTO
                            AttachEvents.VIDEO -> FilePickerActivity.FileType.VIDEO
                            AttachEvents.AUDIO -> FilePickerActivity.FileType.AUDIO
                        }
                        openFilePicker(1, filePickerType, false, false)
                    }
                    AttachType.LOCATION -> {
                        inputEnabled = false
                        stopRecording()
                        setInputMode("none")
                        val place = it.third as LocationMeta
                        // The address must be non-null; the same address is sent as both the text
                        // and the location meta.
                        viewModel.sendMessage(8, place.address!!, place, "none", "", viewModel.conversation.type)
                    }
                    else -> {
                    }
                }
                }
            .addTo(disposables)


        shareMsgPublisher.observeOn(AndroidSchedulers.mainThread())
            .subscribe { messages ->

                if (messages[0] is User) {

                    // Every selected user gets its own forward of the current conversation's
                    // content, with forward mode set again before each send.
                    for (message in (messages as List<User>)
                        .filter { it.isSelected }
                    ) {
                        setInputMode("forward")
                        sendMessage(
                            content = getConversationOrNull()!!.content,
                            contentType = viewModel.conversation.type,
                            forward = message.id
                        )
                    }

                } else if (messages[0] is ConversationMessageTarget) {
                    for (message in (messages as List<ConversationMessageTarget>)
                        .filter {
                            it.conversation.isSelected
                        }
                    ) {
                        setInputMode("forward")
                        // While typing, each selected chat message is marked selected and sent to
                        // this target in turn. Otherwise only the current referenced message is
                        // sent.
                        if (isTyping()) {
                            for (typingMessage in chatRecyclerAdapter.items
                                .filter { it.message!!.isSelected }
                            ) {
                                setSelectedMessage(typingMessage.message)
                                sendReferencedMessage(message, getConversationOrNull()!!)
                            }
                        } else {
                            sendReferencedMessage(message, getConversationOrNull()!!)
                        }

                    }

                    // Runs once, after all targets have been sent to.
                    closeBtn.performClick()

                    setStickerVisible(false)
                }

            }
            .addTo(disposables)

        linearLayoutManager = object : LinearLayoutManager(context) {
            override fun b(): Boolean {
                return false
            }
        }

        linearLayoutManager.apply {
            a(true)
            b(true)
        }



        val animator = DefaultItemAnimator()
        // With change animations off, UPDATE events redraw the row in place without a cross-fade.
        animator.supportsChangeAnimations = false
        recyclerView.itemAnimator = animator

        recyclerView.adapter = chatRecyclerAdapter
        recyclerView.layoutManager = linearLayoutManager


        chatRecyclerAdapter.clickObservable
            .subscribe({
                when (it.type) {
                    ChatRecyclerAdapter.ClickType.CLICK -> {

                        val selectedCount = viewModel.messages.asSequence().filter { it.message!!.isSelected }.count()

                        // While any message is selected, a plain click only toggles that row's
                        // selection and skips its normal action.
                        if (selectedCount == 0) {

                            when (it.target) {
                                ChatRecyclerAdapter.ClickTarget.MESSAGE_FORWARD -> {

                                    viewModel.forwardMessage(it.position)

                                }
                                ChatRecyclerAdapter.ClickTarget.MEDIA_CLICK -> {

                                    val item = chatRecyclerAdapter.items[it.position].message!!

                                    // Protected media opens only for a user with accessLevel 1.
                                    // Others get the access-denied path, and this click is
                                    // dropped.
                                    if (item.isProtected) {
                                        val currentUser =
                                            viewModel.currentUser.value!!
                                        if (currentUser.accessLevel != 1) {
                                            viewModel.onAccessDenied()
                                            return@subscribe
                                        }
                                    }

                                    sendMessageMedia(it.position, item)
                                }
                                ChatRecyclerAdapter.ClickTarget.MESSAGE -> {
                                    setSelectedMessage(
                                        chatRecyclerAdapter.items[it.position].message
                                    )

                                    // The clicked position is stored before the timer update is
                                    // scheduled.
                                    selectedPosition = it.position
                                    scheduleTimerUpdate()

                                }
                                ChatRecyclerAdapter.ClickTarget.STICKER -> {
                                    val sticker = (chatRecyclerAdapter.items[it.position].message
                                        ?.meta as StickerMeta)
                                        .packId
                                    showStickerPackById(sticker)
                                }
                                ChatRecyclerAdapter.ClickTarget.USER_IMAGE -> {
                                    viewModel.navigationEvents.onNext(NavigationEvent(
                                        NavigationEvent.Action.OPEN_PROFILE,
                                        chatRecyclerAdapter.items[it.position].user!!
                                    ))
                                }
                                ChatRecyclerAdapter.ClickTarget.MESSAGE_REPLY -> {
                                    val message = viewModel.messages[it.position]
                                    if (message.replyMessage != null) {
                                        // The indicator stays up until messageObservable next
                                        // emits, and that emission dismisses it.
                                        if (!typingIndicator.isShowing)
                                            typingIndicator.show()
                                        viewModel.openReply(
                                            message.replyMessage!!.messageId,
                                            message.message!!.mamId
                                        )
                                    }
                                }
                                else -> {
                                }
                            }

                        } else if (selectedCount > 0) {
                            toggleMessageSelection(it.position)
                        }


                    }
                    ChatRecyclerAdapter.ClickType.LONG_CLICK -> {
                        when (it.target) {
                            ChatRecyclerAdapter.ClickTarget.SELECT_MESSAGE -> {
                                toggleMessageSelection(it.position)
                            }
                            else -> {
                            }
                        }
                    }
                    ChatRecyclerAdapter.ClickType.INNER_CLICK -> {

                        val messageObject = it.data as MessageObject

                        when (messageObject.type) {
                            // Type 1 carries a Mention, so data is cast a second time to reach the
                            // participant's user.
                            1 -> {

                                viewModel.navigationEvents.onNext(NavigationEvent(
                                    NavigationEvent.Action.OPEN_PROFILE,
                                    (it.data as Mention).participant!!.user
                                ))

                            }
                            2 -> {


                                viewModel.navigationEvents.onNext(NavigationEvent(
                                    NavigationEvent.Action.OPEN_SEARCH_CONVERSATION,
                                    messageObject.text
                                ))
                            }

                            3 -> {
                                // normalise the link before opening it in a custom tab
                                var newUrl: String =
                                    messageObject.text.toLowerCase()
                                if (!newUrl.startsWith("http:") && !newUrl.startsWith("https:")) {
                                    newUrl = "https://$newUrl"
                                }
                                if (!newUrl.contains("www.")) {
                                    newUrl = newUrl.replace("//", "//www.")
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
                timber.log.Timber.d(error)
                ToastHelper.show(context!!, getString(2131886224), 3)
            })
            .addTo(disposables)



        viewModel.run {

           messageObservable.d()
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe {

                   when (it.first) {

                       ChangeType.ADD -> {
                           chatRecyclerAdapter.d(it.second)
                           recyclerView.d(it.second)
                       }

                       ChangeType.REMOVE -> {
                           chatRecyclerAdapter.e(it.second)
                       }

                       ChangeType.UPDATE -> {
                           chatRecyclerAdapter.c(it.second)
                       }

                       ChangeType.RESET -> {
                           chatRecyclerAdapter.c()
                           recyclerView.b(0)
                           if (fabArrowDown.isShown)
                               fabArrowDown.hide()
                       }

                       ChangeType.RESET_PIN -> {
                           chatRecyclerAdapter.c()
                           recyclerView.b(it.second)

                           // The scroll-down button appears only when the pinned message is more
                           // than 8 positions away.
                           if (it.second > 8)
                               fabArrowDown.show()
                       }

                       ChangeType.ADD_RANGE -> {
                           chatRecyclerAdapter.b(it.second, it.third)
                       }
                       else -> {}

                   }

                   // A zero result shows the placeholder text; any other value hides it. This
                   // check runs after every change type.
                   if (chatRecyclerAdapter.a() == 0)
                   {
                       tvChatMessage.visibility = View.VISIBLE
                       tvChatMessage.text = getString(2131886495)
                   }
                   else
                   {
                       tvChatMessage.visibility = View.GONE
                   }

                   // Closes the indicator opened for a reply jump, once the requested messages
                   // have arrived.
                   if (typingIndicator.isShowing)
                   {
                       typingIndicator.dismiss()
                   }

               }.addTo(disposables)


            pinMessageObservable.applySchedulers()
                .subscribe { data ->
                    showPinnedMessage(data.position, data.message)
                }
                .addTo(disposables)

            // The pin bar is filled only when the conversation has a pinned message.
            if (conversation.pinnedMessage != null)
            {
                updatePinBar(false, pinnedMessages)
            }

        }

        holder1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The emoji popup is built on first tap, not in onViewCreated.
                if (emojiPopup == null) {
                    setupEmojiPopup(view)
                }

                // In sticker mode, a tap closes the sticker panel, removes its fragment, brings
                // the keyboard back and disposes any typing subscription.
                if (isSelectMode!!) {
                    emojiPopup?.c()
                    frameSticker.visibility = View.GONE
                    isSelectMode = false
                    holder1?.setImageResource(2131233371)
                    KeyboardHelper().apply { showKeyboard(editText, activity!!) }
                    u().a().a(stickerFragment!!).c()
                    if (getTypingDisposable() != null) {
                        getTypingDisposable()!!.dispose()
                    }
                } else {
                    if (!emojiPopup!!.b()) {
                        holder1?.setImageResource(2131233394)
                        frameSticker.visibility = View.GONE
                        KeyboardHelper().apply { hideKeyboard(activity!!) }
                        emojiPopup!!.a()
                    } else if (emojiPopup!!.b()) {

                        emojiPopup?.c()
                        KeyboardHelper().apply { hideKeyboard(activity!!) }

                        holder1?.setImageResource(2131233377)

                        // Runs 200 ms after the keyboard hide request, not in the same frame.
                        Handler().postDelayed(
                            {
                                showSendOptions()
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
                        hideSendOptions()
                        // Without storage permission the slide-up is shown instead of the gallery.
                        if (hasStoragePermission) {
                            stopRecording()
                            setInputState(AttachType.GALLERY)
                        } else {
                            showSlideUp()
                        }
                    }

                    InputState.STATE_SEND -> {
                        // Surrounding whitespace is trimmed, and blank input sends nothing.
                        val text = editText.text.toString().trim()
                        if (text.isNotBlank()) {
                            // The pending subscription is disposed before the message is sent.
                            getDisposable()?.dispose()
                            sendMessage(content = text, contentType = viewModel.conversation.type)
                            editText.text!!.clear()
                            replyWrapperMain.visibility = View.GONE

                            setInputMode("none")
                        }
                    }

                    InputState.STATE_EDIT_MESSAGE -> {
                        val text = editText.text.toString().trim()
                        if (text.isNotBlank()) {

                            // The edit targets the messageId of the current conversation state,
                            // which must be non-null here.
                            viewModel.editMessage(getConversationOrNull()!!.messageId,
                                text)

                            editText.text!!.clear()
                            replyWrapperMain.visibility = View.GONE
                        }
                    }
                }
            }
        })

        editText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only a tap on an already focused field closes the sticker panel.
                if (view.hasFocus()) {
                    if (isSelectMode!!) {
                        isSelectMode = false
                        frameSticker.visibility = View.GONE
                        u().a().a(stickerFragment!!).c()
                        holder1?.setImageResource(2131233371)
                    }
                }
            }
        })

        recyclerView.a(object : RecyclerView.OnScrollListener() {

            // A load sets this flag true, and the next scroll resets it to false.
            private var isLoading: Boolean = false

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val firstVisiblePosition = linearLayoutManager.x()
                val count = linearLayoutManager.H()

                // load more messages once the end of the list is reached
                isLoading = if (firstVisiblePosition + linearLayoutManager.m() >= count && !isLoading) {
                    viewModel.loadMore()
                    true
                } else {
                    false
                }

                // Scrolling one way hides the scroll-down button and scrolling the other way shows
                // it again; each call happens only on a change of visibility.
                if (dy > 0 && fabArrowDown.visibility == View.VISIBLE) {
                    fabArrowDown.hide()
                } else if (dy < 0 && fabArrowDown.visibility != View.VISIBLE) {
                    fabArrowDown.show()
                }
            }
        })

        // Returning false lets the list still handle the touch. A pending mention search reruns
        // when the finger is lifted.
        recyclerView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (currentSearch.isNotEmpty()) {
                    viewModel.loadMentionUsers(currentSearch)
                }
            }
            false
        }

        // Groups and channels that are not joined show only the join button. A joined channel
        // member also gets the mute button.
        if (viewModel.conversation.type == "group" || viewModel.conversation.type == "channel") {

                if (!viewModel.isJoined) {

                    tvJoin.visibility = View.VISIBLE
                    tvJoin.setOnClickListener(this)

                } else {

                    tvJoin.visibility = View.GONE
                    tvChatMessage.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE

                    if (viewModel.conversation.type == "channel" && viewModel.conversation.role == "member") {

                        tvMute.visibility = View.VISIBLE
                        tvMute.setOnClickListener(this)

                    } else {
                        tvMute.visibility = View.GONE
                    }
                }


        }

        if (viewModel.conversation.type == "single")
        {
            // A single conversation must carry a userId.
            val userId: Long = viewModel.conversation.userId!!

            val user = viewModel.getUser(userId)

            // The blocked banner shows only for a known user who is blocked.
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

        c.a.a.a.b_2.a(activity, object : c.a.a.a.c_2 {
            override fun a(isOpen: Boolean) {
                if (recyclerView != null) {
                    if (recyclerView.adapter!!.a() > 0) {
                        recyclerView.d(0)
                    }
                }
            }
        })

        setupConversationState()

        recyclerView.layoutManager!!.e(0)
        // The label follows the conversation's muted flag.
        tvMute.text = getString(if (viewModel.conversation.isMuted) 2131886675 else 2131886475)


        // An empty draft leaves the input as it is.
        if (conversation.draft.isNotEmpty())
        {
            editText.setText(conversation.draft)
        }

        // Mentions are set up only for group conversations, not channels.
        if (viewModel.conversation.type == "group")
        {
            setupMentions()
        }

    }

    companion object {

        /**
         * Companion state is shared by every ChatFragment instance and outlives each view.
         */
        val audioWaveViews: MutableMap<String, AudioWaveView> = mutableMapOf()

        /**
         * Shared search text. A non-empty value is reused when a touch on the message list ends.
         */
        var currentSearch: String = ""

    }


}
