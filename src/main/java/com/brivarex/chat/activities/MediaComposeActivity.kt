/*
 * Previews a picked photo, video, audio clip or file with a caption box before sending, then hands
 * the paths and the typed caption back to the caller. start turns the picker type into intent
 * extras, setupViews picks the preview from which extras are present, and the send button copies
 * the same keys into the result with the caption under "des". One MediaPlayer field serves either
 * the video or the audio preview. It is released on pause or stop and built again in onResume for
 * video, or on the next play tap for audio. isPlaying drives the 300 ms progress loop and tells
 * releasePlayer whether to stop first.
 */
package com.brivarex.chat.activities

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.view.SurfaceHolder
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.brivarex.chat.R
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.helpers.AnimatorEndListener
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.audiowave.OnProgressListener
import kotlinx.android.synthetic.main.activity_media_compose.*
import java.io.File

class MediaComposeActivity : BaseActivity() {

	/**
	 * Set in onDestroy so that a progress update still queued on the handler returns early instead
	 * of touching views of a destroyed activity.
	 */
	private var isDestroyed = false

	/**
	 * Posts the repeating progress refresh, on the looper of the thread that builds the activity.
	 */
	private val handler = Handler()

	override fun readExtras() {

	}

	override fun setupViews() {
		var caption = ""
		// The preview is chosen by which thumbnail extra is present, checked in the order image,
		// video, audio, file; an intent with none of them ends in the exception below.
		if (intent.hasExtra("image_path")) {
			GlideHelper.with(this)
				.load(File(intent.getStringExtra("image_path")!!))
				.into(imageView)
			caption = getString(R.string.photo)

		} else if (intent.hasExtra("video_image_path")) {
			// For video and audio the thumbnail extra only selects the branch; the media itself is
			// loaded from the matching path extra.
			val path = intent.getStringExtra("video_path")!!
			loadVideo(path)
			caption = getString(R.string.video)
		} else if (intent.hasExtra("audio_image_path")) {
			val path = intent.getStringExtra("audio_path")!!
			loadAudio(path)
			caption = getString(R.string.voice_message)
		} else if (intent.hasExtra("file_image_path")) {
			// Files get no preview, only a plain drawable behind the caption.
			imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_black))
			caption = getString(R.string.file)
		} else {
			throw RuntimeException("Invalid type")
		}

		captionTitle.text = getString(
			R.string.send_to,
			caption
		)
		showCaption()

		imageView.setOnClickListener {
			toggleCaption()
		}

		backBtn.setOnClickListener {
			setResult(Activity.RESULT_CANCELED)
			finish()
		}

		viewSend.setOnClickListener {


			// The result is keyed by the media path extras, not the thumbnail extras tested in
			// setupViews, and each branch copies both paths back unchanged; a photo falls through
			// to the last branch.
			if (intent.hasExtra("video_path")) {
				setResult(
					Activity.RESULT_OK,
					Intent().putExtra(
						"video_path",
						intent.getStringExtra("video_path")
					)
						.putExtra(
							"video_image_path",
							intent.getStringExtra("video_image_path")
						)
						.putExtra(
							"des",
							captionInput.text.toString()
						)
				)
			} else if (intent.hasExtra("audio_path")) {
				setResult(
					Activity.RESULT_OK,
					Intent().putExtra(
						"audio_path",
						intent.getStringExtra("audio_path")
					)
						.putExtra(
							"audio_image_path",
							intent.getStringExtra("audio_image_path")
						)
						.putExtra(
							"des",
							captionInput.text.toString()
						)
				)
			} else if (intent.hasExtra("file_path")) {
				setResult(
					Activity.RESULT_OK,
					Intent()
						.putExtra(
							"file_path",
							intent.getStringExtra("file_path")
						)
						.putExtra(
							"file_image_path",
							intent.getStringExtra("file_image_path")
						)
						.putExtra(
							"des",
							captionInput.text.toString()
						)
				)
			} else {
				setResult(
					Activity.RESULT_OK,
					Intent().putExtra(
						"image_path",
						intent.getStringExtra("image_path")
					)
						.putExtra(
							"des",
							captionInput.text.toString()
						)
				)
			}

			finish()

		}
	}

	override fun onResume() {
		super.onResume()
		// A released video player is prepared again, the audio player is made again on the next tap.
		if (mediaType == ComposeMediaType.VIDEO && mediaPlayer == null) {
			loadVideo(intent.getStringExtra("video_path")!!)
		}
	}

	// Up to API 23 the player is released on pause, on later versions on stop
	override fun onPause() {
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) releasePlayer()
		super.onPause()
	}

	override fun onStop() {
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) releasePlayer()
		super.onStop()
	}

	override fun onDestroy() {
		// Checked at the top of updateProgress.
		isDestroyed = true
		super.onDestroy()
	}

	/**
	 * Shared by the video and audio previews; it is null when nothing is loaded or after
	 * releasePlayer, which is how onResume and the audio play button know to build a new one.
	 */
	private var mediaPlayer: MediaPlayer? = null

	companion object {
		fun start(
			fragment: Fragment,
			mediaType: FilePickerActivity.FilePickerMediaType,
			path: String,
			mediaPath: String
		) {
			// For PHOTO only mediaPath is passed, under "image_path", and path is ignored.
			val intent = when (mediaType) {
				FilePickerActivity.FilePickerMediaType.PHOTO -> {
					Intent(fragment.context, MediaComposeActivity::class.java)
						.putExtra("image_path", mediaPath)
				}
				FilePickerActivity.FilePickerMediaType.AUDIO -> {
					Intent(fragment.context, MediaComposeActivity::class.java)
						.putExtra("audio_image_path", path)
						.putExtra("audio_path", mediaPath)
				}
				FilePickerActivity.FilePickerMediaType.VIDEO -> {
					Intent(fragment.context, MediaComposeActivity::class.java)
						.putExtra("video_image_path", path)
						.putExtra("video_path", mediaPath)
				}
				FilePickerActivity.FilePickerMediaType.FILE -> {
					Intent(fragment.context, MediaComposeActivity::class.java)
						.putExtra("file_image_path", path)
						.putExtra("file_path", mediaPath)
				}
			}
			// The calling fragment receives the intent built by the send button under request code
			// 9823.
			fragment.startActivityForResult(intent, 9823)
		}
	}

	/**
	 * Stays null for photos and files, so releasePlayer and updateProgress do nothing for them.
	 */
	private var mediaType: ComposeMediaType? = null

	private enum class ComposeMediaType {
		AUDIO,
		VIDEO
	}

	/**
	 * Tracks whether the player was last started: releasePlayer calls stop only when it is true,
	 * and updateProgress reschedules itself only while it is true.
	 */
	private var isPlaying = false

	private fun loadAudio(path: String) {
		mediaType = ComposeMediaType.AUDIO
		audioPlayer.visibility = View.VISIBLE

		val file = File(path)
		if (file.exists()) {
			// Embedded cover art becomes the preview image, with a stock music drawable when the
			// file has none.
			val mmr = MediaMetadataRetriever()
			mmr.setDataSource(path)
			val data = mmr.embeddedPicture

			if (data != null) {
				val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
				imageView.setImageBitmap(bitmap)
			} else {
				imageView.setImageResource(R.drawable.bg_regular_music)
			}

			// The whole file is read into memory to draw the waveform seek bar.
			audioSeek.setAudioData(file.readBytes())

			audioPlayBtn.setOnClickListener {
				// The first tap builds the player; playback starts only once asynchronous
				// preparation finishes, though the icon switches to pause at once.
				if (mediaPlayer == null) {

					val player = MediaPlayer()
					player.setDataSource(path)
					player.setOnPreparedListener {
						it.start()
						isPlaying = true
						updateProgress()
					}
					player.prepareAsync()
					// On completion the player rewinds and isPlaying turns false, which ends the
					// progress loop at its next run.
					player.setOnCompletionListener {
						it.seekTo(0)
						audioPlayBtn.setImageResource(R.drawable.ic_play)
						isPlaying = false
					}

					mediaPlayer = player

					audioPlayBtn.setImageResource(R.drawable.ic_pause)

					// The seek listener is attached only together with a new player, so on the
					// first tap and again after each release.
					audioSeek.setOnProgressListener(object : OnProgressListener {
						override fun onProgressChanged(progress: Float, byUser: Boolean) {

							if (byUser) {
								if (mediaPlayer == null) return
								// Progress is a percentage, so 25 on an 8000 ms clip seeks to 2000
								// ms.
								val seekPosition = progress * mediaPlayer!!.duration / 100


								mediaPlayer!!.seekTo(seekPosition.toInt())
							}

						}

						override fun onStartTracking(progressFlt: Float) {

						}

						override fun onStopTracking(progressFlt: Float) {

						}
					})
				} else {

					// Later taps pause or resume the existing player; resuming restarts the
					// progress loop.
					if (mediaPlayer!!.isPlaying) {
						mediaPlayer!!.pause()
						audioPlayBtn.setImageResource(R.drawable.ic_play)
						isPlaying = false
					} else {
						mediaPlayer!!.start()
						audioPlayBtn.setImageResource(R.drawable.ic_pause)
						isPlaying = true
						updateProgress()
					}
				}
			}
		}

	}



	private fun loadVideo(path: String) {
		videoView.visibility = View.VISIBLE

		// The surface may appear before or after the player exists: surfaceCreated attaches an
		// existing player, and the surfaceReady check below attaches a new player to a surface
		// that is already up.
		videoView.holder.addCallback(object : SurfaceHolder.Callback {
			override fun surfaceCreated(holder: SurfaceHolder) {
				mediaPlayer?.setDisplay(holder)
				surfaceReady = true
			}

			override fun surfaceChanged(
				holder: SurfaceHolder,
				format: Int,
				width: Int,
				height: Int
			) {
			}

			override fun surfaceDestroyed(holder: SurfaceHolder) {
				surfaceReady = false
			}
		})

		imageView.visibility = View.GONE
		videoPlayBtn.visibility = View.VISIBLE

		mediaType = ComposeMediaType.VIDEO

		val file = File(path)

		if (file.exists()) {
			val player = MediaPlayer()
			player.setDataSource(path)
			// Once prepared, the player sits at the start without playing until togglePlayback
			// starts it.
			player.setOnPreparedListener(SeekToStartListener)
			player.prepareAsync()
			// At the end the video rewinds, and the play button and caption come back.
			player.setOnCompletionListener {
				it.seekTo(0)
				isPlaying = false
				videoPlayBtn.visibility = View.VISIBLE
				showCaption()
			}

			if (surfaceReady) {
				player.setDisplay(videoView.holder)
			}


			mediaPlayer = player

			videoView.setOnClickListener {
				togglePlayback()
			}

			videoPlayBtn.setOnClickListener {
				togglePlayback()
			}

		}
	}

	/**
	 * True between surfaceCreated and surfaceDestroyed of the video surface.
	 */
	private var surfaceReady = false

	/**
	 * Playing hides the play button and caption; pausing shows them again.
	 */
	private fun togglePlayback() {
		if (mediaPlayer!!.isPlaying) {
			mediaPlayer!!.pause()
			videoPlayBtn.visibility = View.VISIBLE
			showCaption()
			isPlaying = false
		} else {
			mediaPlayer!!.start()
			videoPlayBtn.visibility = View.GONE
			hideCaption()
			isPlaying = true
		}
	}

	private fun releasePlayer() {
		// A playing player is stopped first, then reset and released; the field is cleared in
		// every case, so a second call finds nothing to release.
		when (mediaType) {
			ComposeMediaType.AUDIO -> {
				if (isPlaying) {
					mediaPlayer?.stop()
					isPlaying = false
				}
				mediaPlayer?.reset()
				mediaPlayer?.release()
			}
			ComposeMediaType.VIDEO -> {
				if (isPlaying) {
					mediaPlayer?.stop()
					isPlaying = false

				}
				mediaPlayer?.reset()
				mediaPlayer?.release()
			}
			else -> {

			}

		}
		mediaPlayer = null
	}


	private fun updateProgress() {
		if (isDestroyed) return

		// Only audio shows progress, as position over duration times 100: 1500 ms of 6000 ms sets
		// the bar to 25.
		when (mediaType) {
			ComposeMediaType.AUDIO -> {
				if (mediaPlayer == null) return
				audioSeek.setProgress(mediaPlayer!!.currentPosition.toFloat() / mediaPlayer!!.duration * 100)
			}
			ComposeMediaType.VIDEO -> {

			}
			else -> {

			}
		}

		if (isPlaying)
			// Runs again every 300 ms while playing.
			handler.postDelayed({ updateProgress() }, 300L)
	}

	/**
	 * Holds the intended caption state rather than the views' visibility, since hideCaption sets
	 * GONE only when the fade ends.
	 */
	private var captionVisible = false

	private fun toggleCaption() {
		if (captionVisible) {
			hideCaption()
		} else {
			showCaption()
		}
	}

	private fun hideCaption() {
		captionVisible = false

		// Both views fade out, and the end listener on captionWrapper then removes both from the
		// layout.
		toolbar.animate()
			.alpha(0F)

		captionWrapper.animate()
			.alpha(0F)
			.setListener(
				object : AnimatorEndListener() {
					override fun onAnimationEnd(animation: Animator) {
						captionWrapper.visibility = View.GONE
						toolbar.visibility = View.GONE
					}
				}
			)
	}

	private fun showCaption() {
		captionVisible = true

		// The views are made visible before fading in, since hideCaption may have set them GONE.
		captionWrapper.visibility = View.VISIBLE
		toolbar.visibility = View.VISIBLE

		toolbar.animate()
			.alpha(1F)

		// Clears the end listener set by hideCaption, which would otherwise stay on this animator
		// and set both views GONE when the fade-in ends.
		captionWrapper.animate()
			.alpha(1F)
			.setListener(null)
	}

	override fun getLayoutId() = R.layout.activity_media_compose
}
