package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.meta.ContactMeta
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.entities.meta.StickerMeta
import com.brivarex.chat.entities.meta.VideoMeta
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.viewmodel.ChatViewModel
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import io.reactivex.disposables.CompositeDisposable
import java.io.File

@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {
    // MARK: - Variables
    private lateinit var viewModel: ChatViewModel
    private var emojiPopup: EmojiPopup? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var inputEnabled: Boolean = false
    private var bottomSheetMessage: Message? = null
    private lateinit var menuSheetContactMsgClickView: MenuSheetView
    private var isSelectMode: Boolean? = false
    private val disposables = CompositeDisposable()




    private var inputState: InputState = InputState.STATE_ATTACH



    enum class InputState {
        STATE_ATTACH,
        STATE_SEND,
        STATE_EDIT_MESSAGE
    }


    private fun showContactMenu() {

        // This marks input as enabled and attaches a KeyboardHelper to the host activity, which
        // must be non-null.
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
                    // The sheet is dismissed, if still showing, before the chosen action runs.
                    if (sheet.isSheetShowing) {
                        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).dismissSheet()
                    }
                    // Menu items: call, copy the number, send an SMS
                    val itemId = item.itemId
                    // Each branch checks a different item id: the outer else dials the contact
                    // through a "tel:" URI, the middle else copies the phone number, and the
                    // innermost match opens an "sms:" URI. Any other id does nothing.
                    if (itemId != 2131362421) {
                        if (itemId != 2131362424) {
                            if (itemId == 2131362428) {
                                // Each action needs bottomSheetMessage to be set and its meta to
                                // be a ContactMeta. Otherwise the `!!` or the cast throws.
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
                            // Only the clipboard branch catches exceptions. If it fails, the stack
                            // trace is printed and no toast is shown.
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
                    // Every click counts as handled, even for an unknown id.
                    return true
                }
            })

        // The listener is attached before the menu is inflated. This method builds the sheet but
        // never shows it.
        menuSheetContactMsgClickView.inflateMenu(2131623944)
    }

    private fun initEmojiPopup(view: View) {
        // The popup is bound to editText. requireView throws if this runs before the fragment's
        // view exists.
        emojiPopup = EmojiPopup.Builder.fromRootView(view).build(
            requireView().findViewById<EmojiEditText>(R.id.editText)
        )
    }

    private fun openFilePicker(requestCode: Int, mediaType: FilePickerActivity.FilePickerMediaType, flag1: Boolean, flag2: Boolean) {
        FilePickerActivity.start(
            this as Fragment,
            requestCode,

            mediaType,
            flag1,
            flag2
        )
    }

    enum class AttachType {
        CONTACT,
        FILE,
        GALLERY_IMAGE_COUNT,
        LOCATION,
        GALLERY,
        NONE
    }

    private fun showEditMessageBar() {
        // This stays in effect until the close button resets it.
        inputState = InputState.STATE_EDIT_MESSAGE

        val layout = requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain)
        var i1 = 0
        // 0 is View.VISIBLE and 8 is View.GONE, here and below.
        layout.setVisibility(0)
        val title = requireView().findViewById<StyledTextView>(R.id.replyTitleMain)
        title.setText(getString(2131886268))
        requireView().findViewById<ImageView>(R.id.replyCloseMain)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    val layout =
                        this@ChatFragment.requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain)
                    layout.setVisibility(8)
                    val text = this@ChatFragment.requireView().findViewById<EmojiEditText>(R.id.editText)
                    // Closing the edit bar clears the editor and returns the input to
                    // STATE_ATTACH.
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
        // The message content must be non-null here, even though the lookup above is null-safe.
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
        // The editor is pre-filled with the message text so it can be edited in place.
        text.setText(ai3?.content)
    }

    private fun showReplyBar() {
        val layout = requireView().findViewById<ConstraintLayout>(R.id.replyWrapperMain)
        layout.setVisibility(0)
        val ai1 = bottomSheetMessage!!
        val v1 = ai1.senderId
        val f = viewModel
        val user: User2 = f.currentUser!!
        val title: String
        // For the user's own message, the title comes from currentUser. For anyone else, the
        // sender is looked up by senderId. StringBuilder appends a null name as the text "null".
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
                    // Closing the reply bar also calls setCurrentSearch with "none".
                    setCurrentSearch(currentKey = "none")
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
        loadMessageImage(ai3, image3)
        val ai4 = bottomSheetMessage
        // This must run after loadMessageImage, which hides the view for type 0. Type 0 gets a
        // fixed icon and the view is made visible again.
        if (ai4 != null && ai4.type == 0) {
            requireView().findViewById<ImageView>(R.id.replyImageMain)
                .setImageResource(2131233519)
            val image4 = requireView().findViewById<ImageView>(R.id.replyImageMain)
            image4.setVisibility(0)
        }
    }

    /**
     * When unpin is true, message is ignored; the bar is hidden and the view model unpins. When
     * unpin is false, message must be non-null, and the throw happens after the bar is already
     * visible.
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

            // The close button and the whole bar get listeners bound to this specific message.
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
     * Type 0 hides the view, types 1 and 2 load a thumbnail, and types 3 to 8 get fixed icons. Any
     * other type leaves the view as it was.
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


    companion object {

        /**
         * Companion fields are shared by every ChatFragment instance for the life of the process.
         */
        var currentKey: String = ""

        /**
         * Keyed by string. Entries are never removed in this class.
         */
        val audioWaveViews: MutableMap<String, AudioWaveView> = HashMap()

    }
}
