package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.brivarex.chat.R
import com.brivarex.chat.activities.MediaComposeActivity
import com.brivarex.chat.activities.PhotoEditorActivity
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.Message
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.filepicker.FilePickerActivity.FilePickerMediaType
import com.brivarex.chat.filepicker.cropper.CropImage
import com.brivarex.chat.helpers.MediaType
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.contacts.ContactsHelper
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.mediaDirectory
import com.brivarex.chat.services.DownloadService
import com.brivarex.chat.services.UploadService
import com.brivarex.chat.viewmodel.ChatViewModel
import com.vanniktech.emoji.e_2
import timber.log.Timber
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {
    /**
     * These fields are shared by every ChatFragment instance and outlive any single one.
     */
    companion object {
        var currentKey = ""
        /**
         * Wave views are keyed by message id for voice playback.
         */
        var audioWaveViews: Map<String, AudioWaveView>? = HashMap()
    }

    private var isSelectMode: Boolean? = false

    enum class AttachType {
        CONTACT, FILE,
        GALLERY_IMAGE_COUNT,
        LOCATION, GALLERY, NONE
    }

    private var conversation: Conversation? = null
    private var emojiPopup: e_2? = null
    private lateinit var chatRecyclerAdapter: MessageAdapter
    private lateinit var viewModel: ChatViewModel
    private lateinit var contactsHelper: ContactsHelper
    private var inputState: InputState = InputState.STATE_ATTACH
    private val pendingDisposables = io.reactivex.disposables.CompositeDisposable()
    private var typingIndicator: Int? = null
    private var bottomSheetMessage: Message? = null
    private var inputEnabled = false
    private lateinit var menuSheetContactMsgClickView: MenuSheetView
    var isScrollEnabled = false

    private fun handlePickedMedia(data: Intent) {
        // "des" must be present; a missing extra throws here before any branch runs.
        val des = data.getStringExtra("des")!!
        // Extras are checked in this order and only the first match is sent.
        when {
            data.hasExtra("image_path") -> {
                val path = data.getStringExtra("image_path")!!
                // Type codes sent: 1 image, 3 audio, 2 video, 4 file; image and audio pass an
                // empty thumbnail path.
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
                // Video and file results must carry a thumbnail path, or the !! throws.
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
        // A null Intent ends handling for every request code, including cancelled results that
        // carry no data.
        if (data == null) return
        // Photo flow: picker 4543, then crop 1021, then editor 1020, then the compose screen,
        // whose result arrives as 9823.
        when (requestCode) {
            4543 -> { // file picker result
                if (resultCode == Activity.RESULT_OK) {
                    when (FilePickerActivity.getMediaType(data)) {
                        FilePickerMediaType.PHOTO -> {
                            // This assumes at least one selected file; first() throws
                            // NoSuchElementException on an empty list, and here that is outside
                            // any try.
                            val result = FilePickerActivity.getSelectedFiles(data)
                            // The crop is locked to a 1:1 aspect ratio.
                            val cropBuilder = CropImage.activity(Uri.fromFile(File(result.first())))
                                .setAspectRatio(1, 1)
                            startActivityForResult(cropBuilder.getIntent(context!!), 1021)
                        }
                        FilePickerMediaType.VIDEO -> {
                            val result = FilePickerActivity.getSelectedFiles(data)
                            // The thumbnail is built before the try, so a failure here is not
                            // caught below.
                            val visualThumbnail = ThumbnailUtils.createVideoThumbnail(
                                result.first(),
                                MediaStore.Video.Thumbnails.MINI_KIND
                            )

                            try {
                                val path = mediaDirectory(MediaType.VIDEOSHOTS)
                                val fileoutputTime = System.currentTimeMillis()
                                // The millisecond timestamp keeps successive thumbnails from
                                // overwriting each other.
                                val file = File(path, "VideoThumbnail$fileoutputTime.jpg")
                                val fileOutPutStream = FileOutputStream(file)
                                // Compose still starts when no thumbnail could be made, with the
                                // path of the file just opened.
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
                                // Any failure, such as an unusable media directory, is only
                                // logged, and compose is not started.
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
                        MediaComposeActivity.start(this, FilePickerMediaType.PHOTO, "", imagePath)
                    }
                }
            }
            9823 -> { // media ready to be sent
                if (resultCode == Activity.RESULT_OK) {
                    handlePickedMedia(data)
                }
            }
        }
    }

    /**
     * The popup and sheet are closed before super so the view is still available for findViewById.
     */
    override fun onDestroyView() {
        emojiPopup?.c()
        val bottomSheetLayout = view?.findViewById<BottomSheetLayout>(R.id.bottomSheetLayout)
        if (bottomSheetLayout != null) {
            if (bottomSheetLayout.isSheetShown()) {
                bottomSheetLayout.close()
            }
        }
        super.onDestroyView()

    }

    /**
     * Types not named in an earlier branch, and non-media messages, are opened directly.
     */
    @Throws(IOException::class)
    private fun handleAttachmentClick(position: Int, attachedMessage: Message) {
        // componentState 64 opens the file if it is still on disk and downloads it again
        // otherwise.
        if (attachedMessage.isMedia &&
            attachedMessage.componentState == 64
        ) {
            val file = File(attachedMessage.filePath)
            if (file.exists()) {
                openMessageByType(position, attachedMessage)
            } else {
                DownloadService.startDownload(
                    context!!,
                    attachedMessage
                )
            }

        } else if (attachedMessage.isMedia &&
            attachedMessage.componentState == 128
        ) {
            if (attachedMessage.direction == 1 || attachedMessage.status != 0) {
                DownloadService.startDownload(
                    context!!,
                    attachedMessage
                )
            } else {
                UploadService.startUpload(
                    context!!,
                    attachedMessage
                )
            }

        } else if (attachedMessage.isMedia
            &&
            attachedMessage.componentState in arrayOf(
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
                UploadService.cancelUpload(
                    context!!,
                    attachedMessage
                )
            }
        } else {
            openMessageByType(position, attachedMessage)
        }
    }

    @Throws(IOException::class)
    private fun openMessageByType(position: Int, attachedMessage: Message) {
        // Message types other than 1, 2, 3, 4, 6 and 7 do nothing.
        when (attachedMessage.messageType) {
            1, 2 -> {
                // The media viewer pages through images and videos only, so the index is taken
                // within this filtered list.
                val attachedFilesList = chatRecyclerAdapter.messages.filter {
                    // A list entry with a null message throws here.
                    it.message!!.messageType == 1 || it.message!!.messageType == 2
                }
                // indexOfFirst gives -1 if the message is not in the adapter list.
                val linkPosition = attachedFilesList.indexOfFirst {
                    it.message!!.messageId == attachedMessage.messageId
                }

                viewModel.navEvents.onNext(
                    NavigationRequest(
                        NavigationRequest.NavEvent.OPEN_MEDIA,
                        arrayOf(
                            attachedFilesList.map { it.message },
                            linkPosition
                        )
                    )
                )
            }
            3 -> {
                viewModel.playAudioMessage(context, attachedMessage)
            }
            4 -> try {
                val file = File(attachedMessage.filePath)
                var mimetype =
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.name))

                mimetype = mimetype ?: "*/*"
                val intent = Intent(Intent.ACTION_VIEW)
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority must match the FileProvider declared for "<package>.fileProvider",
                // or getUriForFile throws IllegalArgumentException.
                val pathUri = FileProvider.getUriForFile(
                    context!!,
                    "${context!!.applicationContext.packageName}.fileProvider",
                    file
                )
                intent.setDataAndType(pathUri, mimetype)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // The missing handler is logged and then rethrown as a RuntimeException, so the
                // caller sees the failure.
                Timber.d("No handler for this type of file.")
                throw RuntimeException("No handler for this type of file.")
            }
            6 -> {
                viewModel.voicePlayer.play(
                    attachedMessage,
                    audioWaveViews?.get(attachedMessage.messageId)
                )
            }
            7 -> {
                // The message and position are stored first so the contact sheet's actions can use
                // them.
                bottomSheetMessage = attachedMessage
                typingIndicator = position
                if (!inputEnabled) {
                    clearPendingMessages()
                }
                requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).showSheet(
                    menuSheetContactMsgClickView
                )
            }
        }
    }

    private fun toggleAttachMenu() {
        // Showing the attach menu hides the send bar; hiding it also closes the bottom sheet.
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

    private fun updateSelectedCount(selectedCount: Int) {
        requireView().findViewById<TextView>(R.id.tv_selected_photo).text =
            getString(R.string.selected_photos, selectedCount)
        // A negative count changes only the label.
        when {
            selectedCount > 0 -> {
                // The animation runs only on a real visibility change, so repeated counts do not
                // re-animate it.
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

    private fun openAttachType(type: AttachType) {
        isScrollEnabled = false
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).close()
        // wait for the sheet to close before opening the chosen picker
        Single.just(true).delay(500, TimeUnit.MILLISECONDS).ioMainSingle()
            .subscribe({
                when (type) {
                    AttachType.GALLERY -> {
                        hideKeyboard()
                    }
                    AttachType.FILE -> {
                        attachFileFragment.show(childFragmentManager, 2131362005)
                    }
                    AttachType.CONTACT -> {
                        scrollToBottom()
                    }
                    else -> {
                        attachLocationFragment.show(
                            childFragmentManager,
                            2131362005
                        )
                    }
                }
            }, { it.printStackTrace() })
    }

}
