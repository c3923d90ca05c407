package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.mediaDirectory
import com.brivarex.chat.helpers.screenSize
import android.Manifest
import android.annotation.SuppressLint
import android.media.MediaRecorder
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivarex.chat.R
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.entities.meta.StickerItem
import com.brivarex.chat.fragments.stickers.StickersFragment2
import com.brivarex.chat.helpers.MediaType2
import com.brivarex.chat.helpers.PermissionCallback
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.viewmodel.ChatViewModel
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_chat.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Chat screen: the voice-recording flow (permissions, start, timer,
// stop and send), and the sticker panel shown at the bottom.
@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {
    private var disposable: Disposable? = null

    // Recording state
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    private lateinit var recordFile: File
    private var recordStartTime = 0L

    private var stickerFragment: StickersFragment2? = null
    private var lastMode = 0
    private lateinit var viewModel: ChatViewModel
    private var isSelectMode: Boolean? = false
    private val sessionId: String

    // Set once the record views are hidden again; the touch handler then ignores moves
    private var recordStopped = false
    private val handler: Handler

    enum class AttachmentType {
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
        val audioWaveViews: MutableMap<String, AudioWaveView> = HashMap()
        var playingAudioKey: String = ""
    }

    // -- audio recording (hold-to-record button) --
    private fun setupRecordButton() {
        // The screen width is the offset that keeps the record views parked off-screen;
        // hideRecordViews slides them back to this same offset.
        lastMode = screenSize(context!!).x

        recordWrapper.translationX = lastMode.toFloat()
        recordIcon.translationX = lastMode.toFloat()
        recordTimerText.translationX = lastMode.toFloat()
        recordCancel.translationX = lastMode.toFloat()
        recordBtnActive.scaleX = 0f
        recordBtnActive.scaleY = 0f

        recordBtn.setOnTouchListener(object : View.OnTouchListener {
            var lastX = 0f
            var primaryID = 0
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Without audio permission every touch resets the state and returns false, so no
                // recording can start.
                if (!getHasAudioPermission(this@ChatFragment)) {
                    resetRecordingState(this@ChatFragment)
                    return false
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        setRecordingActive(this@ChatFragment, false)
                        primaryID = event.getPointerId(0)
                        // lastX anchors the drag; ACTION_MOVE measures dx from this point.
                        lastX = event.getX(primaryID)

                        recordWrapper.animate().translationX(0f)
                        recordIcon.animate().translationX(0f)
                        recordTimerText.animate().translationX(0f)
                        recordCancel.animate().translationX(0f)
                        recordBtnActive.animate().scaleX(1f).scaleY(1f)

                        beginRecording(this@ChatFragment)
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        finishRecording(this@ChatFragment, false)
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (getIsFirstLoad(this@ChatFragment)) return true

                        val x = event.getX(primaryID)
                        val dx = x - lastX
                        // The cancel label follows the finger horizontally by dx.
                        recordCancel.translationX = dx

                        // Sliding the cancel label over the timer cancels the recording
                        if (Math.abs(dx) > 20 && recordCancel.x <= (recordTimerText.x + recordTimerText.measuredWidth)) {
                            finishRecording(this@ChatFragment, true)
                        }
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun requestRecordAudioPermission() {
        val mainActivity = activity as MainActivity
        mainActivity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO),
            object : PermissionCallback {
                override fun onDenied(permissions: Array<out String>) {}
                override fun onGranted(permissions: Array<out String>) {
                    if (Manifest.permission.RECORD_AUDIO in permissions) {
                        handleAudioPermissionResult(this@ChatFragment, true)
                    }
                }

                override fun onRationale(permissions: Array<out String>) {
                    if (Manifest.permission.RECORD_AUDIO in permissions) {
                        ConfirmDialog(context!!,
                            getString(R.string.permission_request),
                            getString(R.string.record_permission_rationale),
                            { resetRecordingState(this@ChatFragment) })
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
                    // The storage result is handled only when both storage and contacts were
                    // granted in the same callback.
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE in permissions &&
                        Manifest.permission.READ_CONTACTS in permissions
                    ) {
                        handleStoragePermissionResult(this@ChatFragment, true)
                    }
                }

                override fun onRationale(permissions: Array<out String>) {
                    // When both were refused, the storage rationale is shown first and the
                    // contacts rationale is not shown.
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE in permissions) {
                        ConfirmDialog(context!!,
                            getString(R.string.permission_request),
                            getString(R.string.external_storage_permission_rationale),
                            { showSlideUp(this@ChatFragment) })
                            .show()
                    } else if (Manifest.permission.READ_CONTACTS in permissions) {
                        ConfirmDialog(context!!,
                            getString(R.string.permission_request),
                            getString(R.string.contact_permission_rationale),
                            { showSlideUp(this@ChatFragment) })
                            .show()
                    }
                }
            })
    }

    private fun hideRecordViews(reset: Boolean) {
        recordStopped = true
        recordWrapper.animate().translationX(lastMode.toFloat())
        recordIcon.animate().translationX(lastMode.toFloat())
        recordTimerText.animate().translationX(lastMode.toFloat())
        recordCancel.animate().translationX(lastMode.toFloat())
        recordBtnActive.animate().scaleX(0f).scaleY(0f)
        // The recorder is stopped only if one is running, so hiding the views twice does not stop
        // it twice.
        if (isRecording) {
            stopRecording(reset)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startRecording(): Boolean {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. The name is built
        // from the chat name and a timestamp to the second.
        val audioFileName = String.format(
            Locale.ENGLISH,
            "to_%s_on_%s.mp3",
            viewModel.chat().name(),
            SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss",
                Locale.ENGLISH
            ).format(Date())
        )
        val audioFilePath = mediaDirectory(MediaType2.VOICE)
        recordFile = File(audioFilePath, audioFileName)

        // A file with the same chat name and the same second is replaced rather than appended to.
        if (recordFile.exists()) {
            recordFile.delete()
        }

        mediaRecorder = MediaRecorder()
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare() and start().
        mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder?.setOutputFile(recordFile.absolutePath)
        mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

        try {
            mediaRecorder?.prepare()
            mediaRecorder?.start()
        } catch (ex: Exception) {
            timber.log.Timber.e(ex, "failed recording voice")
            return false
        }

        isRecording = true
        recordStartTime = System.currentTimeMillis()
        scheduleTimerUpdate()
        return true
    }

    private fun scheduleTimerUpdate() {
        // This posts a single update 70 ms later; it refreshes the text every time, but calls
        // updateSendButton only while recording is still on.
        handler.postDelayed({
            val now = System.currentTimeMillis() - getRecordStartTime(this@ChatFragment)
            // Worked example: 75340 ms elapsed gives 75340/60000 = 1, 75340/1000 % 60 = 15 and
            // 75340 % 100 = 40, shown as "01:15.40".
            recordTimerText.text = String.format(
                "%02d:%02d.%02d", now / 60000, (now / 1000) % 60,
                now % 100
            )
            if (getIsRecording(this@ChatFragment)) {
                updateSendButton(this@ChatFragment)
            }
        }, 70)
    }

    private fun stopRecording(reset: Boolean) {
        try {
            // isRecording is cleared before stop() so it stays false even when stop() throws; any
            // exception from stop or release is swallowed.
            isRecording = false
            mediaRecorder?.stop()
            mediaRecorder?.release()
            mediaRecorder = null
        } catch (ignored: Exception) {
        }

        val now = System.currentTimeMillis() - recordStartTime
        // Only recordings longer than 1000 ms that were not reset are sent; anything shorter or
        // reset has its file deleted instead.
        if (now > 1000 && !reset) {
            val audioPath = recordFile.absolutePath
            viewModel.sendAttachment(
                6,
                audioPath,
                "",
                "none",
                "",
                viewModel.chat().id(),
                ""
            )
        } else {
            // remove file
            recordFile.delete()
        }
    }

    // -- sticker panel --
    private fun setupStickerPanel() {
        // The sticker fragment instance is created once and reused each time the panel opens.
        if (stickerFragment == null) {
            stickerFragment = StickersFragment2.newInstance()
        }

        val contentLayoutParams = frameSticker!!.layoutParams as ConstraintLayout.LayoutParams
        // The panel height is fixed at 285 dp, converted to pixels for the device.
        contentLayoutParams.height = dpToPx(285)
        frameSticker.layoutParams = contentLayoutParams

        isSelectMode = true

        // replace() with the sessionId tag swaps the panel's content, so repeated calls do not
        // stack fragments.
        childFragmentManager.beginTransaction().replace(R.id.frameSticker, stickerFragment!!, sessionId)
            .commit()
        frameSticker.visibility = View.VISIBLE

        disposable = StickersFragment2.actionEvents().ioMainFlowable()
            .subscribe { actionEvent ->
                if (actionEvent.first == StickersFragment2.ActionType.SEND) {
                    val sticker = StickerItem(
                        actionEvent.second!!.id,
                        actionEvent.second!!.packId,
                        actionEvent.second!!.path
                    )
                    sendMessage(
                        "",
                        getViewModel(this@ChatFragment).chat().id(),
                        sticker,
                        5
                    )
                    editText.text!!.clear()
                    replyWrapperMain.visibility = View.GONE
                    setInputMode(this@ChatFragment, "none")
                } else if (actionEvent.first == StickersFragment2.ActionType.EXIT) {
                    hideSendOptions(this@ChatFragment)
                }
            }

        // The list is scrolled to position 0 only when it has items.
        if (recyclerView.adapter!!.itemCount > 0) {
            recyclerView.scrollToPosition(0)
        }
    }

}
