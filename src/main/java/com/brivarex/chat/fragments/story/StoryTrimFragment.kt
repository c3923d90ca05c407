/*
 * Records a story video of up to about 60 seconds while the story's audio track plays, then merges
 * that audio into the clip with FFmpeg so the result can be uploaded or saved. When audioSelected
 * is false, a tap on imgSelectFile either downloads the audio through downloadAudio with a
 * progress dialog or starts recordVideo; a second tap, or the timer at tick 600, calls
 * stopRecording. When CameraKit hands back the captured file, mergeAudioIntoVideo encodes a new
 * file, stores it in videoFile and shows groupSend, and uploadStory and the save branch both read
 * that field. The fields audioFile, videoFile, mediaPlayer, timerDisposable, recording and
 * audioSelected carry state between these steps, so the order of taps matters.
 */
package com.brivarex.chat.fragments.story

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.ffmpeg.FFmpeg
import com.brivarex.chat.ffmpeg.FFmpegCallbackAdapter
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.MediaFolder
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.dialogs.WaitDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.hide
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.mediaDirectory
import com.brivarex.chat.helpers.show
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.StoryViewModel
import com.wonderkiln.camerakit.CameraView
import com.wonderkiln.camerakit.CameraKitEventCallback
import com.wonderkiln.camerakit.CameraKitVideo
import timber.log.Timber
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.FileChannel
import java.util.concurrent.TimeUnit

/**
 * The fragment is its own click listener for every button registered in onViewCreated, and it is
 * also bound as the CameraView's CameraKit listener.
 */
class StoryTrimFragment : BaseFragment(), View.OnClickListener {
    @SuppressLint("MissingPermission")
    override fun onClick(v: View) {
        // Each branch looks its view up by id again and compares it with the clicked view, so a
        // button only acts if it is both registered in onViewCreated and listed here.
        when (v) {
            requireView().findViewById<ImageView>(R.id.backBtn) -> {
                viewModel.navigateBack(activity!!)
            }
            requireView().findViewById<ImageView>(R.id.imgSelectFile) -> {
                // audioSelected works as a toggle: false means the next tap starts recording, or
                // first downloads the audio, and true means the next tap stops recording.
                if (!audioSelected) {

                    // The local copy keeps the last path segment of the remote path, so a path
                    // ending in /tracks/song.mp3 maps to song.mp3 in the audio media folder, and a
                    // later tap finds the earlier download there.
                    val audioUrl = viewModel.storyVideo.audio!!.filePath
                    audioFile = File(
                        mediaDirectory(MediaFolder.AUDIO),
                        File(audioUrl).name
                    )

                    // Only an existing regular file skips the download; recording then starts and
                    // the progress bar is shown for the timer to fill.
                    if (audioFile!!.exists() && audioFile!!.isFile) {
                        recordVideo(audioFile!!.absolutePath)
                        requireView().findViewById<ProgressBar>(R.id.progressBar).show()
                        requireView().findViewById<ImageView>(R.id.imgSelectFile)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    context!!,
                                    2131233603
                                )
                            )
                        // The flag is set after recording starts, so the next tap takes the stop
                        // branch below.
                        audioSelected = true
                    } else {

                        // This must run before the subscription, because it creates the lateinit
                        // progressDialog that doOnSubscribe, doFinally and the progress handler
                        // use.
                        showDownloadProgress(getString(R.string.download_music))

                        val downloadDisposable = downloadAudio(
                            audioUrl, audioFile!!
                        ).ioMainFlowable()
                            .doOnSubscribe {
                                progressDialog.isIndeterminate = false
                                progressDialog.show()
                            }
                            .doFinally {
                                progressDialog.dismiss()
                            }
                            .doOnComplete {
                                // once the audio is on disk, confirming clicks again to start recording
                                ConfirmDialog(
                                    context!!,
                                    getString(R.string.confirm),
                                    getString(R.string.are_you_ready),
                                    {
                                        // audioSelected is still false here and the file now
                                        // exists, so this repeated click takes the recording
                                        // branch above.
                                        requireView().findViewById<ImageView>(R.id.imgSelectFile)
                                            .performClick()
                                    }
                                ).show()
                            }
                            .subscribe({
                                // Each value is a whole percentage computed in downloadAudio.
                                progressDialog.progress = it
                            }, {
                                Toaster.show(
                                    context!!,
                                    getString(R.string.ERROR2),
                                    3
                                )
                                Timber.d("download audio in StoryTrimFragment is failed")
                            })

                        // Adding the subscription to pauseDisposables lets onDestroyView cancel a
                        // download that is still running when the view goes away.
                        downloadDisposable.addTo(pauseDisposables)
                    }
                } else {
                    // The bar and the flag are reset before stopRecording; when the timer reaches
                    // tick 600, its performClick arrives here as well.
                    audioSelected = false
                    requireView().findViewById<ProgressBar>(R.id.progressBar).progress = 0
                    requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
                    stopRecording()
                    requireView().findViewById<ImageView>(R.id.imgSelectFile)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                context!!,
                                2131230849
                            )
                        )
                }
            }
            requireView().findViewById<ImageView>(R.id.imgFacing) -> {
                // The icon spin lasts 400 ms, and the camera switch waits 500 ms, past the end of
                // it; 0 is passed when the camera currently faces front and 1 otherwise.
                if (requireView().findViewById<CameraView>(R.id.camera).isFacingFront()) {
                    rotateIcon(
                        requireView().findViewById<ImageView>(R.id.imgFacing),
                        2131233433
                    )

                    Handler().postDelayed({
                        requireView().findViewById<CameraView>(R.id.camera)
                            .setFacing(0)
                    }, 500)
                } else {
                    rotateIcon(
                        requireView().findViewById<ImageView>(R.id.imgFacing),
                        2131233434
                    )

                    Handler().postDelayed({
                        requireView().findViewById<CameraView>(R.id.camera)
                            .setFacing(1)
                    }, 500)
                }
            }
            requireView().findViewById<TextView>(R.id.textViewSend) -> {
                // uploadStory returns early unless the merged file exists.
                uploadStory()
            }
            requireView().findViewById<TextView>(R.id.textViewSave) -> {
                // The target folder is a subfolder of the public Movies directory, named by a
                // string resource.
                val path =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        .toString() + "/" + getString(
                        2131886137
                    )
                val dir = File(path)
                var success = true
                if (!dir.exists()) {
                    success = dir.mkdirs()
                }
                // The copy and the toast happen only when the folder already existed or mkdirs
                // created it; otherwise nothing is shown.
                if (success) {
                    // The copy keeps the merged file's timestamp name, such as 1700000000000.mp4.
                    val imageFile = File(dir, videoFile!!.name)
                    copyFile(videoFile!!, imageFile)
                    Toaster.show(
                        context!!,
                        getString(R.string.saved_file, "Your story"),
                        1
                    )
                }

            }
        }
    }

    /**
     * Creates the parent folders and an empty destination, then copies through NIO channels; an
     * IOException from opening or transferring reaches the caller after finally has closed
     * whichever channels were opened.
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
            // FileOutputStream without append truncates an existing destination, so an older,
            // longer file leaves no trailing bytes.
            destination = FileOutputStream(destFile).channel
            destination!!.transferFrom(source, 0, source!!.size())
        } finally {
            source?.close()
            destination?.close()
        }
    }

    private lateinit var viewModel: StoryViewModel
    /**
     * cameraMethod and cropOutput are passed to the CameraView in onViewCreated.
     */
    private var cameraMethod = 0
    private var cropOutput = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * audioFile is set on the first record tap and read by mergeAudioIntoVideo, which does nothing
     * while it is null.
     */
    private var audioFile: File? = null
    /**
     * videoFile holds the merged output and is assigned when the FFmpeg run starts; the send and
     * save branches use it.
     */
    private var videoFile: File? = null
    /**
     * The merge wait dialog and the upload wait dialog share this field, and each new dialog
     * replaces the previous one.
     */
    private var uploadDialog: Dialog? = null
    private var audioSelected = false
    /**
     * recording becomes true only once the delayed capture in recordVideo has begun, so
     * stopRecording calls stopVideo only for a capture that exists.
     */
    private var recording = false
    private var timerDisposable: Disposable? = null
    private lateinit var progressDialog: ProgressDialog

    /**
     * Download and upload subscriptions go into pauseDisposables, which is cleared in
     * onDestroyView; destroyDisposables is cleared in onStop.
     */
    private val pauseDisposables = CompositeDisposable()
    private val destroyDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(
            this,
            AppViewModelFactory(context!!.applicationContext as App)
        ).get(StoryViewModel::class.java)
        // When arguments exist, the selected_video key must be present, or the !! throws;
        // storyVideo must be set here before onViewCreated reads its name.
        arguments?.apply {
            viewModel.storyVideo = getParcelable<VideoStoryEntity>("selected_video")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(2131558568, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgSelectFile).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgFacing).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.textViewSend)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.textViewSave)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvChallengeName).text = viewModel.storyVideo.name

        //camera
        requireView().findViewById<CameraView>(R.id.camera).bindCameraKitListener(this)
        requireView().findViewById<CameraView>(R.id.camera).setMethod(cameraMethod)
        requireView().findViewById<CameraView>(R.id.camera).setCropOutput(cropOutput)
    }

    /**
     * Builds the dialog without showing it, starting indeterminate at 0; the download's
     * doOnSubscribe then makes it determinate and shows it.
     */
    private fun showDownloadProgress(message: String) {
        progressDialog = ProgressDialog(context!!)
        progressDialog.setMessage(message)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.isIndeterminate = true
        progressDialog.setProgress(0)
    }

    private fun recordVideo(path: String) {

        // Tick values start at 0 after the first 100 ms, and each is multiplied by 100 for the
        // bar, so tick 250 sets progress 25000 and tick 600 sets 60000.
        timerDisposable = Flowable.interval(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Timber.d(it.toString())
                requireView().findViewById<ProgressBar>(R.id.progressBar)
                    .progress = it.toInt() * 100
                // after 600 ticks of 100 ms the recording is stopped
                if (it == 600L) {
                    timerDisposable?.dispose()
                    requireView().findViewById<ImageView>(R.id.imgSelectFile).performClick()
                }
            }

        // Without write permission the method returns before any capture or audio playback begins.
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Timber.w("Must have write permission")
            return
        }

        // Capture and playback both start 250 ms later on the main thread; recording is set inside
        // this block, so a stop before it fires leaves stopVideo uncalled.
        Handler().postDelayed({
            recording = true
            val file =
                File(mediaDirectory(MediaFolder.VIDEO), "${System.currentTimeMillis()}.mp4")

            requireView().findViewById<CameraView>(R.id.camera)
                .captureVideo(file, object : CameraKitEventCallback<CameraKitVideo> {
                    // The merge receives the same file object that was handed to captureVideo.
                    override fun callback(cameraKitVideo: CameraKitVideo) {
                        mergeAudioIntoVideo(file)
                    }
                })

            // Playback is requested in the same delayed block, right after the capture call.
            playAudio(path)
        }, 250)


    }

    /**
     * The player is prepared asynchronously and started from the prepared listener; it is stored
     * in mediaPlayer at once, so stopRecording and onDestroyView can reach it.
     */
    private fun playAudio(filePath: String) {
        val player = MediaPlayer()
        player.setDataSource(filePath)
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                player.start()
            }
        })

        player.prepareAsync()
        mediaPlayer = player
    }

    /**
     * mediaPlayer is set to null after this, so a released player is never stopped again.
     */
    private fun releasePlayer() {
        mediaPlayer?.apply {
            stop()
            reset()
            release()
        }
        mediaPlayer = null
    }

    @SuppressLint("MissingPermission")
    private fun mergeAudioIntoVideo(videoFile: File) {

        // No merge happens when no audio file was chosen.
        if (this@StoryTrimFragment.audioFile == null)
            return

        val ffmpegRunner = FFmpeg.getInstance(context!!)

        // When the runner reports no support, only a toast is shown and videoFile keeps its
        // earlier value.
        if (ffmpegRunner.isSupported()) {

            val outputFile = File(
                mediaDirectory(MediaFolder.VIDEO_STORY),
                "${System.currentTimeMillis()}.mp4"
            )

            // The field is assigned before encoding begins, which is why uploadStory first checks
            // that the file exists.
            this.videoFile = outputFile

            // Input 0 is the camera clip and input 1 is the audio; the -map arguments below rely
            // on this order.
            val command = arrayOf(
                "-i", videoFile.absolutePath,
                "-i", this@StoryTrimFragment.audioFile!!.absolutePath
            ).toMutableList()

            // The clip is re-encoded to H.264 and AAC, only the first video stream of input 0 and
            // the first audio stream of input 1 are kept, -shortest ends the output at the shorter
            // of the two, and -y overwrites an existing file; a 40 s clip with a 180 s track gives
            // about 40 s.
            command.addAll(
                arrayOf(
                    "-codec:a", "aac", "-codec:v", "libx264", "-crf", "30", "-preset", "ultrafast",
                    "-map", "0:v:0", "-map", "1:a:0", "-shortest", "-y",
                    outputFile.absolutePath
                ).asList()
            )

            uploadDialog = WaitDialog(
                context!!, false, getString(
                    R.string.preparing_story
                )
            )

            uploadDialog!!.show()

            val runner = FFmpeg.getInstance(context)
            runner.execute(arrayOf(*command.toTypedArray()), object :
                FFmpegCallbackAdapter() {

                // On success the recording controls are hidden and groupSend is shown in their
                // place.
                override fun onSuccess(message: String) {
                    super.onSuccess(message)
                    Timber.d(message)
                    requireView().findViewById<Group>(R.id.group).hide()
                    requireView().findViewById<ImageView>(R.id.imgSelectFile).hide()
                    requireView().findViewById<Group>(R.id.groupSend).show()
                }

                override fun onProgress(message: String) {
                    super.onProgress(message)
                    Timber.d(message)
                }

                override fun onFailure(message: String) {
                    super.onFailure(message)
                    Timber.d(message)
                    // The wait dialog is not dismissed here; that is left to onFinish.
                    Toaster.show(context!!, getString(R.string.preparing_story_failed), 3)

                }

                override fun onStart() {
                    super.onStart()


                }

                override fun onFinish() {
                    super.onFinish()
                    // This is where the wait dialog opened above is dismissed.
                    uploadDialog!!.dismiss()

                }

            })

        } else {
            Toaster.show(context!!, getString(R.string.ffmpeg_not_supported), 2)
        }


    }

    /**
     * The timer is disposed and the player released before the camera is stopped, and the camera
     * stop runs only if the delayed capture in recordVideo had begun.
     */
    private fun stopRecording() {
        timerDisposable?.dispose()
        releasePlayer()
        if (recording) {
            recording = false
            requireView().findViewById<CameraView>(R.id.camera).stopVideo()
        }
    }

    /**
     * Rotation is reset to 0, so repeated taps each spin a full 360 degrees over 400 ms with an
     * overshoot; the new icon is set 120 ms in, partway through the spin.
     */
    private fun rotateIcon(imageView: ImageView, icon: Int) {
        imageView.rotation = 0f

        imageView.animate().rotationBy(360f).setDuration(400)
            .setInterpolator(OvershootInterpolator()).start()

        imageView.postDelayed({
            imageView.setImageResource(icon)
        }, 120)
    }

    /**
     * Streams the response into output while emitting percentages, then completes; the work runs
     * on the thread that subscribes, and BUFFER keeps every emitted value.
     */
    private fun downloadAudio(url: String, output: File): Flowable<Int> {
        return Flowable.create(FlowableOnSubscribe<Int> { emitter ->
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()

                // Any status other than 200 is treated as a failure.
                if (connection.responseCode != HttpURLConnection.HTTP_OK)
                    throw Exception("Error in connection")

                val fileOutput = FileOutputStream(output)
                val `is` = connection.inputStream

                val buffer = ByteArray(1024)
                var bufferLength = 0
                val fileSize = connection.contentLength
                var total: Long = 0
                // Each pass emits before it writes, so the first pass emits 0 and writes zero
                // bytes, and each later pass writes the chunk read the time before; with
                // contentLength 2048 and 1024-byte reads, the emissions are 0, 0 and 50, then
                // completion.
                while (bufferLength != -1) {
                    emitter.onNext((total.toFloat() / fileSize.toFloat() * 100).toInt())
                    total += bufferLength
                    fileOutput.write(buffer, 0, bufferLength)
                    bufferLength = `is`.read(buffer)
                }

                fileOutput.close()
                `is`.close()
                connection.disconnect()
                emitter.onComplete()

            } catch (e: IOException) {
                Timber.d(e)
                // The partial file is deleted, so the exists check in onClick does not mistake it
                // for a finished download.
                output.delete()
                emitter.onError(e)
            }
        }, BackpressureStrategy.BUFFER)
    }

    /**
     * Returns without any message when the merged file is missing; otherwise it uploads through
     * the view model, showing the wait dialog on subscribe and dismissing it when the stream ends.
     */
    private fun uploadStory() {
        if (!videoFile!!.exists())
            return

        uploadDialog = WaitDialog(
            context!!,
            false,
            getString(R.string.uploading_to_server)
        )

        val disposable = viewModel.uploadStory(videoFile!!).ioMainFlowable()
            .doOnSubscribe { uploadDialog!!.show() }
            .doFinally { uploadDialog!!.dismiss() }
            .doOnError { uploadDialog!!.dismiss() }
            .subscribe({
                // Only a successful upload leaves this screen through openMain; on an error the
                // user stays here and sees a toast.
                viewModel.openMain()
            }, {
                Timber.d(it)
                Toaster.show(context!!, getString(R.string.ERROR2), 3)
            })

        disposable.addTo(pauseDisposables)
    }

    override fun onResume() {
        super.onResume()
        // The camera is started here and stopped in onPause, so it runs only while the fragment is
        // resumed.
        requireView().findViewById<CameraView>(R.id.camera).start()
    }

    override fun onPause() {
        requireView().findViewById<CameraView>(R.id.camera).stop()
        super.onPause()
    }

    override fun onStop() {
        destroyDisposables.clear()
        super.onStop()
    }

    override fun onDestroyView() {
        // Downloads, uploads and the timer are cancelled before the view is destroyed, because
        // their callbacks call requireView.
        pauseDisposables.clear()
        timerDisposable?.dispose()
        // The player is released only while it is playing; an IllegalStateException thrown by
        // isPlaying is caught and ignored.
        try {
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                releasePlayer()
            }
        } catch (e: IllegalStateException) {

        }
        super.onDestroyView()
    }
}
