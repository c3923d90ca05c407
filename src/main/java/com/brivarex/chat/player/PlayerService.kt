/*
 * Plays a shared playlist of audio tracks through one MediaPlayer inside an Android service, with
 * currentTrack marking the item being played or resumed. Intents given to onStartCommand add
 * tracks, and prepareAndPlay loads their metadata in the background and sends undownloaded ones to
 * DownloadService before starting a track. Playback is controlled in three ways: direct calls
 * through LocalBinder, broadcasts from notification buttons handled by controlReceiver, and
 * MediaSessionCompat callbacks. Transfer events update matching tracks, and a handler loop reports
 * progress each second while the companion's isRunning flag is set.
 */
package com.brivarex.chat.player

import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.randomInt
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.helpers.events.TransferEvent
import com.brivarex.chat.persistence.ThreadMessageDao
import com.brivarex.chat.services.DownloadService

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

class PlayerService : Service() {
    /**
     * The only player instance. playCurrentTrack resets it before each new source, and it is
     * released only in onDestroy.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Tracks are located with indexOf and matched to messages by messageID, so listener indexes
     * are positions in this list.
     */
    val playlist: MutableList<AudioTrack> = mutableListOf()
    private val listeners: MutableList<PlaybackListener> = mutableListOf()
    /**
     * Read only by playNext, so shuffle applies to skips and to automatic advance, but not to
     * playPrevious.
     */
    var shuffle: Boolean = false
    var repeatMode: RepeatMode = RepeatMode.NONE

    private val onCompletionListener =
        MediaPlayer.OnCompletionListener {
            // Called when a track ends. For example, with three tracks and NONE, ending index 1
            // advances to index 2, but ending index 2 stops because 2 < 2 is false.
            when (repeatMode) {
                RepeatMode.ALL -> playNext()
                RepeatMode.NONE ->
                    if (playlist.indexOf(currentTrack) < playlist.size - 1) {
                        playNext()
                    }
                RepeatMode.ONE -> {
                    // ONE replays the already prepared source from the start, with no reset or
                    // prepare.
                    mediaPlayer.seekTo(0)
                    mediaPlayer.start()
                }
            }
        }

    /**
     * Null until a track is chosen. Most player methods use it with !!, so they must not run
     * before a track is set.
     */
    private var currentTrack: AudioTrack? = null

    @Inject
    lateinit var messageDao: ThreadMessageDao

    /**
     * Passes every registered action to handleIntent, which acts only on toggle, previous and
     * next.
     */
    private val controlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleIntent(intent)
        }
    }

    @Inject
    lateinit var transferEvents: io.reactivex.processors.PublishProcessor<TransferEvent>

    @Inject
    lateinit var  playerEvents: io.reactivex.processors.PublishProcessor<PlayerEvent>


    /**
     * A Handler created with no Looper uses the Looper of the thread that builds the service, so
     * the progress ticks run on that thread.
     */
    private val handler = Handler()

    private lateinit var mSession:MediaSessionCompat

    /**
     * This runs at construction, before onCreate. Each tick reschedules only while isRunning is
     * true, so the chain ends once onDestroy clears the flag.
     */
    init {
        scheduleProgressUpdates()
    }

    // Reports playback progress every second while the service is running
    private fun scheduleProgressUpdates() {
        handler.postDelayed({
            if (isPlaying()) {
                dispatchProgress()
            }
            if (isRunning()) {
                scheduleProgressUpdates()
            }
        }, 1000L)
    }

    /**
     * With no index, the current track is resumed. With an index, that playlist entry is prepared
     * from the start, so the index must be within the playlist.
     */
    fun playOrResume(index: Int? = null) {
        if (index == null) {
            if (currentTrack == null) return
            if (!mediaPlayer.isPlaying)
            {
                mediaPlayer.start()
                notifyStarted()
            }
            updateNotification()
        } else {
            // Clears the flag on the outgoing track so only one track reports isPlaying.
            currentTrack?.isPlaying = false
            currentTrack = playlist[index]
            playCurrentTrack()
        }
    }

    fun isPlaying(): Boolean {
        // isRunning here is the companion flag, so this reports false after onDestroy even if the
        // player state lags behind.
        return isRunning && mediaPlayer.isPlaying
    }

    /**
     * Gives in-process clients the service instance, so they can call the public control and
     * listener methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService

    }

    override fun onBind(intent: Intent?): IBinder? {
        return LocalBinder()
    }

    private lateinit var mNotificationManager: NotificationManagerCompat
    private val disposables = CompositeDisposable()
    override fun onCreate() {
        super.onCreate()
        (application as App).diComponent.inject(this)
        // PLAY_PREV is not added by name, but its string equals ACTION_PREVIOUS_SOFT, so the
        // previous button's broadcast still reaches the receiver.
        val ff = IntentFilter().apply {
            addAction(TOGGLE_PLAY_PAUSE)
            addAction(PAUSE_SONG)
            addAction(STOP_SONG)
            addAction(PLAY_NEXT)
            addAction(ACTION_PREVIOUS_SOFT)
            addAction(ACTION_PREVIOUS_FORCE)
            addAction(ACTION_REPEAT)
            addAction(ACTION_SHUFFLE)
        }
        registerReceiver(controlReceiver, ff)
        mNotificationManager =  NotificationManagerCompat.from(this)
        createNotificationChannel2()

        // mSession is only created from Lollipop on. The MediaStyle setup in updateNotification is
        // guarded by the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initMediaSession()
        }
        // Events are observed on the main thread, so playlist changes here do not race the player
        // methods. A track is matched by its messageID, the globalId of the message it plays.
        val c = transferEvents.observeOn(AndroidSchedulers.mainThread()).onBackpressureBuffer()
            .subscribe { ev: TransferEvent ->
            when (ev.event) {
                TransferEvent.TransferStatus.PROGRESS -> {
                    // For example, a PROGRESS event for the message matched by the track at index
                    // 2 marks that track as downloading and stores the event position as its
                    // progress.
                    val i = playlist.indexOfFirst { t -> t.messageID == ev.message.globalId }
                    if (i >= 0) {
                        playlist[i].isDownloading = true
                        playlist[i].downloadProgress = ev.position
                        notifyTrackUpdated(i, playlist[i])
                    }
                }
                TransferEvent.TransferStatus.FINISHED -> {
                    val i = playlist.indexOfFirst { t -> t.messageID == ev.message.globalId }
                    if (i >= 0) {
                        playlist[i].isDownloading = false
                        // The cast assumes a finished transfer for a matched track always carries
                        // AudioMeta.
                        playlist[i].filePath = (ev.message.meta as AudioMeta).localPath
                        // Locks on the same track object that prepareAndPlay locks during
                        // background loading, so metadata for one track is never loaded by both at
                        // once.
                        synchronized(playlist[i]) { playlist[i].loadMetadata() }
                        notifyTrackUpdated(i, playlist[i])
                    }
                }
                else -> {

                }
            }
        }
        // Kept so onDestroy can dispose the subscription with the other work.
        disposables.add(c)

    }

    override fun onDestroy() {
        // Cleared first so the next progress tick neither reports progress nor schedules itself
        // again.
        isRunning = false
        mediaPlayer.stop()
        mediaPlayer.release()
        unregisterReceiver(controlReceiver)
        mSession.release()
        stopForeground(true)
        // The notification id is hashCode(), the same id used by startForeground and notify in
        // updateNotification.
        mNotificationManager.cancel(hashCode())
        disposables.dispose()
        super.onDestroy()
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isRunning = true
        // Set on every start command, and before the null-intent return, so completion handling
        // works even when the system redelivers nothing.
        mediaPlayer.setOnCompletionListener(onCompletionListener)
        if (intent == null) {
            return START_NOT_STICKY
        }
        if (intent.hasExtra("file_paths")) {
            // Paths are appended without a duplicate check, and play_index is used as a position
            // in the whole playlist after the append, not in the new paths alone.
            playlist.addAll(intent.getStringArrayListExtra("file_paths")!!.map { AudioTrack(it) })
            prepareAndPlay(intent.getIntExtra("play_index", 0))
        } else if (intent.hasExtra("audio_tracks")) {
            val tracks = intent.getParcelableArrayListExtra<AudioTrack>("audio_tracks")!!
            // The start track is taken from the incoming list before filtering and then found
            // again by remoteUrl. For example, if it was already queued at index 4, playback
            // starts at 4 and no duplicate is added.
            val startTrack = tracks[intent.getIntExtra("play_index", 0)]
            playlist.addAll(tracks.filter { it -> !playlist.any { at -> at.remoteUrl == it.remoteUrl } })
            val index = playlist.indexOfFirst { it.remoteUrl == startTrack.remoteUrl }
            prepareAndPlay(index)

        }
        return START_NOT_STICKY
    }

    private fun prepareAndPlay(index: Int) {
        // The background block works on a snapshot, so playlist changes made during loading do not
        // affect the list it iterates.
        val tracks = playlist.toList()
        val vd = Completable.create { emitter ->
            tracks.filter { !it.initialized }.forEach { synchronized(it) { it.loadMetadata() } }
            // The default art is decoded once per call and shared by every track that has no art.
            val d = BitmapFactory.decodeResource(resources, R.drawable.default_art)
            tracks.filter{ it.art == null}.forEach{ it.art = d}
            // Tracks still uninitialized after loadMetadata are taken to be undownloaded. Each
            // needs a non-null messageID, and they are all sent to DownloadService in one batch.
            val messages = tracks.asSequence().filter { !it.initialized }.mapNotNull { messageDao.findMessage(it.messageID!!) }.toList()
            if (messages.isNotEmpty()){
                val c =  Intent(this, DownloadService::class.java)
                c.putParcelableArrayListExtra("download_intent_message_multiple", ArrayList(messages))
                startService(c)
            }
            emitter.onComplete()
        }
        // The completion block reads the live playlist, not the snapshot, so index must still be
        // valid when it runs. A start track that is not yet initialized becomes current but does
        // not start.
        val c = vd.ioMainCompletable().subscribe {
            if (playlist.isEmpty()) {
                stopPlayback()
            } else {
                currentTrack?.isPlaying = false
                currentTrack = playlist[index]
                if (currentTrack!!.initialized) {
                    playCurrentTrack()
                }
            }
        }
        disposables.add(c)
    }

    fun addListener(listener: PlaybackListener) {
        // A new listener gets an onTrackStarted call for the current track at once, so it can show
        // state without waiting for the next event.
        listeners.add(listener)
        currentTrack?.let {
            val i = playlist.indexOf(it)
            listener.onTrackStarted(i, it, mediaPlayer.currentPosition, mediaPlayer.duration)
        }
    }

    fun removeListener(listener: PlaybackListener) {
        listeners.remove(listener)
    }

    fun playNext() {
        // Needed because uninitialized tracks are skipped by recursion, which would never end if
        // no track were playable.
        if (playlist.none { it.initialized }) return
        var index = playlist.indexOf(currentTrack)
        playlist[index].isPlaying = false
        if (shuffle) {
            val previous: Int = index
            // Picks an index from 0 to size - 1 with randomInt and repeats the pick until it
            // differs from the current one.
            index = (0 until playlist.size).randomInt()
            // A single track has no other track to pick
            while (index == previous && playlist.size > 1) {
                index = (0 until playlist.size).randomInt()
            }
        } else {
            // Wraps past the end. For example, with three tracks, index 2 becomes 3, which is over
            // 2, so playback goes back to 0.
            index += 1
            if (index > playlist.size - 1) {
                index = 0
            }
        }
        currentTrack = playlist[index]
        if (currentTrack!!.initialized) {
            playCurrentTrack()
        } else{
            // Skips an undownloaded track by recursing until an initialized one is found. The
            // guard above ensures one exists.
            playNext()
        }
    }

    fun playPrevious() {
        if (playlist.none { it.initialized }) return
        val index = playlist.indexOf(currentTrack)
        playlist[index].isPlaying = false
        // Wraps backward. For example, from index 0 in a five-track list, playback moves to index
        // 4.
        currentTrack = if (index-1 < 0) playlist[playlist.size - 1] else playlist[index - 1]
        if (currentTrack!!.initialized) {
            playCurrentTrack()
        } else{
            playPrevious()
        }
    }

    fun togglePause() {
        if (isPlaying()) {
            pause()
        } else {
            playOrResume()
        }
        updateNotification()
    }


    /**
     * Position is in milliseconds, as MediaPlayer.seekTo expects. It moves the playhead without
     * changing the play or pause state.
     */
    fun seekTo2(position: Int) {
        mediaPlayer.seekTo(position)
    }

    fun getCurrentTrack(): AudioTrack? {
        return currentTrack
    }

    fun pause() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            notifyPaused()
        }
        updateNotification()
    }

    private fun notifyStarted() {
        // The STARTED event goes out on the injected processor to app-wide subscribers, separately
        // from the bound listeners.
        playerEvents.onNext(PlayerEvent(PlayerEvent.EventType.STARTED))
        for (listener in listeners) {
            listener.onTrackStarted(playlist.indexOf(currentTrack), currentTrack!!, mediaPlayer.currentPosition, mediaPlayer.duration)
        }
    }

    private fun notifyPaused() {
        for (listener in listeners) {
            listener.onTrackPaused(playlist.indexOf(currentTrack), currentTrack!!)
        }
    }

    private fun dispatchProgress() {
        for (listener in listeners) {
            currentTrack?.let {
                // Sends the current position and the total duration, both in milliseconds as
                // MediaPlayer reports them.
                listener.onProgress(playlist.indexOf(it), it, mediaPlayer.currentPosition, mediaPlayer.duration)
            }
        }
    }

    private fun notifyQueueEmpty() {
        for (listener in listeners) {
            listener.onQueueEmpty()
        }
    }

    private fun notifyTrackUpdated(index: Int, track: AudioTrack) {
        for (listener in listeners) {
            listener.onTrackUpdated(index, track)
        }
    }


    private fun playCurrentTrack() {
        currentTrack!!.isPlaying = true
        // reset returns the player to the idle state, which setDataSource requires. It also drops
        // the previous track's prepared source.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(currentTrack!!.filePath)
        // Starting happens in the prepared callback because prepareAsync returns before the source
        // is ready. Listeners and the notification update only once playback has begun.
        mediaPlayer.setOnPreparedListener { it ->
            it.start()
            notifyStarted()
            updateNotification()
        }
        mediaPlayer.prepareAsync()
    }

    ////Notification
    private fun updateNotification() {
        if (currentTrack == null) return
        val track = currentTrack!!
        // Falls back to the default art for tracks that have not yet had art assigned by
        // prepareAndPlay.
        val art = track.art?: BitmapFactory.decodeResource(resources, R.drawable.default_art)
        val playButton = if (isPlaying()) R.drawable.ic_pause else R.drawable.ic_play
        // Tapping the notification opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent each time.
        val contentIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java) , PendingIntent.FLAG_UPDATE_CURRENT)
        val or = NotificationCompat.Builder(this, "player").setSmallIcon(R.drawable.ic_logo).setLargeIcon(art)
            .setContentTitle(track.title).setContentText(track.artist).setContentIntent(contentIntent)
            .addAction(R.drawable.ic_prev, "", buildActionIntent(PLAY_PREV))
            .addAction(playButton, "", buildActionIntent(TOGGLE_PLAY_PAUSE))
            .addAction(R.drawable.ic_forward, "", buildActionIntent(PLAY_NEXT))
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            or.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            or.setStyle(MediaStyle().setMediaSession(mSession.sessionToken).setShowActionsInCompactView(0, 1, 2, 3).setShowCancelButton(true))
        }
        // The service is held in the foreground only while playing. stopForeground(false) keeps
        // the paused notification visible but lets the system stop the service.
        if (isPlaying()) {
            startForeground(hashCode(), or.build())
        } else {
            stopForeground(false)
            mNotificationManager.notify(hashCode(), or.build())
        }
    }

    private fun buildActionIntent(action: String): PendingIntent {
        val intent = Intent(action)
        // Each button sends an implicit broadcast with the action string, which controlReceiver
        // picks up through its filter.
        return PendingIntent.getBroadcast(this, 0, intent, 0)
    }

    private fun handleIntent(intent: Intent) {
        val action = intent.action
        // The other registered actions, such as pause, stop, repeat and shuffle, arrive here but
        // are ignored.
        when(action) {
            TOGGLE_PLAY_PAUSE -> {
                togglePause()
            }
            PLAY_PREV -> {
                playPrevious()
            }
            PLAY_NEXT -> {
                playNext()
            }
        }
    }

    private fun initMediaSession() {
        mSession = MediaSessionCompat(this, "do.stars.android")
        // Media buttons and transport controls are routed to the same methods the notification and
        // bound clients use. Stop only pauses and does not end the service.
        mSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onSeekTo(pos: Long) {
                seekTo2(pos.toInt())
            }

            override fun onPause() {
                pause()
            }

            override fun onStop() {
                pause()
            }

            override fun onSkipToNext() {
                playNext()
            }

            override fun onSkipToPrevious() {
                playPrevious()
            }

            override fun onPlay() {
                playOrResume()
            }
        })
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mSession.isActive = true
    }

    private fun createNotificationChannel2() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel id "player" must match the id given to NotificationCompat.Builder in
            // updateNotification, or the notification has no channel on Android O and later.
            val channel = NotificationChannel("player", "Timber", NotificationManager.IMPORTANCE_LOW)
            mNotificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Listeners are told that the queue is empty before stopSelf, which leads the system to call
     * onDestroy.
     */
    fun stopPlayback()
    {
        notifyQueueEmpty()
        stopSelf()
    }


    /**
     * Every callback index is the track's position in playlist as found by indexOf.
     */
    interface PlaybackListener {
        fun onTrackStarted(index: Int, track: AudioTrack, position: Int, duration: Int)

        fun onTrackUpdated(index: Int, track: AudioTrack)

        fun onTrackPaused(index: Int, track: AudioTrack)

        fun onProgress(index: Int, track: AudioTrack, position: Int, duration: Int)

        fun onQueueEmpty()

    }

    enum class RepeatMode { ALL, NONE, ONE }

    companion object {
        //Actions
        const val ACTION_PREVIOUS_SOFT = "app.example.stars.previous"
        const val ACTION_PREVIOUS_FORCE = "app.example.stars.previous.force"
        const val ACTION_REPEAT = "app.example.stars.repeat"
        const val ACTION_SHUFFLE = "app.example.stars.shuffle"
        const val TOGGLE_PLAY_PAUSE = "app.example.stars.togglepause"
        const val PAUSE_SONG = "app.example.stars.pause"
        const val STOP_SONG = "app.example.stars.stop"
        const val PLAY_NEXT = "app.example.stars.next"
        const val PLAY_PREV = "app.example.stars.previous"
        /**
         * Kept in the companion object, so the flag is shared across instances and can be read by
         * other classes without binding.
         */
        private var isRunning = false
        fun isRunning(): Boolean = isRunning
    }

}
