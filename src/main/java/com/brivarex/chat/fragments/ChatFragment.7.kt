package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brivarex.chat.R
import com.brivarex.chat.ResourceIds
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.entities.meta.VideoMeta
import com.brivarex.chat.entities.meta.VoiceMeta
import com.brivarex.chat.fragments.share.ShareBottomSheetFragment
import com.brivarex.chat.helpers.ListChangeType
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.dialogs.CheckConfirmDialog
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.hide
import com.brivarex.chat.helpers.io
import com.brivarex.chat.helpers.ioMainObservable
import com.brivarex.chat.viewmodel.ChatViewModel
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Lint's check for unused subscribe results is turned off for the whole class.
 */
@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {

    val searchSubject: PublishProcessor<String> = PublishProcessor.create()

    private val disposables = CompositeDisposable()

    private var disposable: Disposable? = null
    private var emojiPopup: EmojiPopup? = null

    private var bSheetMessage : Message? = null
    private var bottomSheetOpen : Boolean= false
    private lateinit var menuSheetMsgClickView : MenuSheetView

    private lateinit var viewModel: ChatViewModel

    enum class PendingAction {
        CONTACT,
        FILE,
        GALLERY_IMAGE_COUNT,
        LOCATION,
        GALLERY,
        NONE
    }

    enum class InputState {
        STATE_ATTACH,
        STATE_SEND,
        STATE_EDIT_MESSAGE
    }

    companion object {
        /**
         * Companion members are shared by every instance of this fragment.
         */
        val audioWaveViews: MutableMap<String, AudioWaveView> = HashMap()
        var currentKey: String = ""
    }


    private var isSelectMode: Boolean? = false


    private fun setupConversationState() {

        // Every afterTextChanged pushes the whole text. The 3 s debounce makes sendTyping fire
        // only once the text has stayed unchanged for 3 seconds, so a burst of keystrokes yields
        // one call. BUFFER queues values the subscriber has not yet taken.
        Flowable.create(FlowableOnSubscribe<String> { emitter ->
            requireView().findViewById<EmojiEditText>(ResourceIds.ViewIds.editText).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // In edit mode the send icon is shown and inputState is left as it is, even
                    // when the text is blank.
                    if (inputState == InputState.STATE_EDIT_MESSAGE) {
                        requireView().findViewById<ImageView>(ResourceIds.ViewIds.holder2).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_send_message))
                    } else {

                        // Non-blank text switches to STATE_SEND and the send icon. Blank or
                        // whitespace-only text hides the reply bar and goes back to STATE_ATTACH
                        // with the attach icon.
                        inputState = if (s.isNotBlank()) {
                            requireView().findViewById<ImageView>(ResourceIds.ViewIds.holder2).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_send_message))
                            // search

                            linkMatcher = Pattern.compile("(https?:\\/\\/)?(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)",
                                    Pattern.CASE_INSENSITIVE).matcher(s)

                            // Only the first link found in the text is pushed for a preview.
                            if (linkMatcher.find()) {
                                val url = linkMatcher.group()
                                searchSubject.onNext(url)
                            }

                            InputState.STATE_SEND
                        } else {
                            requireView().findViewById<ConstraintLayout>(ResourceIds.ViewIds.replyWrapperMain).hide()
                            requireView().findViewById<ImageView>(ResourceIds.ViewIds.holder2).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_attach))

                            InputState.STATE_ATTACH
                        }
                    }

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

        // distinctUntilChanged sits before debounce, so typing more text that keeps the same first
        // link neither restarts the wait nor fetches again. The debounce then passes on only the
        // last new link after 1 s without another one.
        ioMainObservable(searchSubject)
                // Only emit to observer if value changed
                .distinctUntilChanged()
                // Wait 1s to push value
                .debounce(1000, TimeUnit.MILLISECONDS)
                .subscribe { b ->

                    disposable = viewModel.fetchLinkPreview(b).io().subscribe({
                        it.run {
                            // The preview's originalUrl is set to the link as it was matched in
                            // the text before the preview is stored and shown.
                            originalUrl = b
                            viewModel.setLinkPreview(it)
                            showLinkPreview(this)
                        }
                    }, { it.printStackTrace() })

                }

    }


    private fun showMessageMenu() {

        bottomSheetOpen = true


        val helper = KeyboardHelper()
        helper.attach(activity!!)
        requireView().findViewById<BottomSheetLayout>(ResourceIds.ViewIds.bottomSheetLayout).setPeekOnDismiss(true)
        menuSheetMsgClickView = MenuSheetView(context, MenuSheetView.DisplayMode.LIST, null) {
            if (requireView().findViewById<BottomSheetLayout>(ResourceIds.ViewIds.bottomSheetLayout).isExpanded) requireView().findViewById<BottomSheetLayout>(ResourceIds.ViewIds.bottomSheetLayout).collapse()


            when (it.itemId) {
                R.id.reply -> {
                    startRecording()
                    menuAction = "reply"
                }
                R.id.forward -> {
                    // The share sheet opens 500 ms after the click, after the collapse of the menu
                    // sheet has been requested.
                    Handler().postDelayed(
                            {
                                ShareBottomSheetFragment.create(typingProcessor, "forward").show(fragmentManager, R.id.linkPreviewLayout)
                            },
                            500)

                }
                R.id.copy -> {
                    try {
                        val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("Larkspur", bSheetMessage!!.content)
                        clipboard.setPrimaryClip(clip)
                        Toaster.show(context!!, getString(R.string.copied_to_clipboard), 4)
                    } catch (e : Exception ) {
                        e.printStackTrace()
                    }
                }
                R.id.download -> {

                    openOrSaveAttachment(bSheetMessage!!, bSheetMessage!!.type)

                }
                R.id.delete -> {

                    // In single chats and for members, delete-for-everyone is offered only for the
                    // user's own messages. Any other role may always delete for everyone.
                    canDeleteForEveryone = if (viewModel.conversation.type == "single") {
                        viewModel.userSession.value!!.userId == bSheetMessage!!.senderId
                    } else if (viewModel.conversation.role == "member") {
                        viewModel.userSession.value!!.userId == bSheetMessage!!.senderId
                    } else {
                        true
                    }

                    CheckConfirmDialog(context!!, canDeleteForEveryone) { delete_for_everyone: Boolean ->
                        viewModel.requestMessageDeletion(bSheetMessage!!, delete_for_everyone)
                        viewModel.messages.removeAt(typingIndicator!!)
                        viewModel.listChanges.onNext(Triple(ListChangeType.REMOVE, typingIndicator!!, -1))
                    }.show()
                }
                R.id.attach -> {
                    showAttachSheet()
                }
                R.id.pin -> {
                    viewModel.requestPinMessage(bSheetMessage!!.globalId, bSheetMessage!!.thread, false)
                }
            }
            // Returning true marks every menu click as handled, including ids not listed above.
            true
        }

        menuSheetMsgClickView.inflateMenu(R.menu.menu_conversation)

        // Download stays in the menu only when a message is set and its priorityLevel is 64.
        if ( bSheetMessage == null || bSheetMessage!!.priorityLevel != 64) {
            menuSheetMsgClickView.menu.removeItem(R.id.download)
            menuSheetMsgClickView.refresh()
        }

        // Attach is only kept for messages with status 0 and a type from 0 to 3
        if (bSheetMessage == null || bSheetMessage!!.status != 0 || bSheetMessage!!.type !in 0..3) {
            menuSheetMsgClickView.menu.removeItem(R.id.attach)
            menuSheetMsgClickView.refresh()
        }

        // Members never get pin.
        if (viewModel.conversation.role == "member") {
            menuSheetMsgClickView.menu.removeItem(R.id.pin)
            menuSheetMsgClickView.refresh()

        }


        // Channel members also lose reply and delete, leaving them only the items not removed
        // above.
        if (viewModel.conversation.type == "channel" && viewModel.conversation.role == "member") {
            menuSheetMsgClickView.menu.removeItem(R.id.reply)
            menuSheetMsgClickView.menu.removeItem(R.id.delete)

            menuSheetMsgClickView.refresh()
        }

        requireView().findViewById<BottomSheetLayout>(ResourceIds.ViewIds.bottomSheetLayout).setSheet(menuSheetMsgClickView)
    }


    /**
     * The type codes are 1 photo, 2 video, 3 audio and 6 voice, and each cast requires meta to be
     * the matching class. Any other type throws.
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

        // When the file is not on disk yet, only a download is started. Saving needs another
        // request once the download is done.
        if (!fileLocalPath.exists()) {

            viewModel.startDownload(context, conversation )

            return
        }


        // Every type, audio and voice included, goes to one app-named folder under the public
        // Pictures directory.
        val dir = File("${Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)}/${getString(R.string.app_name)}")


        // If the folder neither exists nor can be created, nothing is copied and no toast is
        // shown.
        if (if (dir.exists()) true else dir.mkdirs()) {
            val name = fileLocalPath.name

            // A file with the same name already in the folder is overwritten, since
            // FileOutputStream truncates it.
            copyFile(fileLocalPath, File(dir, name))

            Toaster.show(context!!, getString(R.string.saved_to_gallery, fileType.toUpperCase()), 1)

        }
    }


    /**
     * Copies the whole source, source.size() bytes starting at position 0, creating parent folders
     * and the target first. An empty source leaves an empty target.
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
            destination = FileOutputStream(destFile).channel
            destination!!.transferFrom(source, 0, source!!.size())
        } finally {
            // Both channels are closed even when opening or the transfer throws. The IOException
            // still reaches the caller.
            if (source != null) {
                source!!.close()
            }
            if (destination != null) {
                destination!!.close()
            }

        }
    }


}
