/*
 * A compact player bar that binds to PlayerService while attached and mirrors its playback as a
 * listener. Attaching subscribes to playerEvents and binds if the service already runs; a STARTED
 * event binds later. Once connected, the listener callbacks update the timer, title, art and play
 * button. onQueueEmpty, disconnection or detaching unbinds and hides the bar. Button taps act on
 * the service, and a tap on the bar posts a DISPLAY_PLAYER navigation request.
 */
package com.brivarex.chat.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.helpers.NavigationRequest

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject

class MiniPlayer : FrameLayout, PlayerService.PlaybackListener {


    /**
     * Injection runs before the listeners are set, so playerEvents and navEvents are ready when a
     * click fires.
     */
    constructor(context:Context, attrs: AttributeSet?) : super(context, attrs) {
        (context.applicationContext as App).diComponent.inject(this)
        // The layout is inflated unattached and then added as the single child.
        val view = LayoutInflater.from(context).inflate(R.layout.mini_player_layout, this, false)
        addView(view)
        findViewById<ImageView>(R.id.playBtn)!!.setOnClickListener {
            // Taps before the connection completes or after unbinding are ignored.
            if (playerService == null) return@setOnClickListener
            playerService!!.apply {
                if (isPlaying()) {
                    pause()
                }
                else {
                    playOrResume()
                }
            }
        }
        setOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.DISPLAY_PLAYER))
        }
        findViewById<ImageView>(R.id.closeBtn)!!.setOnClickListener{
            if (playerService == null) return@setOnClickListener
            playerService!!.stopPlayback()
        }
    }

    @Inject
    lateinit var playerEvents: io.reactivex.processors.PublishProcessor<PlayerEvent>

    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    private val connection = PlayerConnection()
    private var playerService: PlayerService? = null
    private var bound = false
    private var playerDisposable: Disposable? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A STARTED event while attached binds and shows the view; a service already running at
        // attach time is bound below.
        playerDisposable = playerEvents.observeOn(AndroidSchedulers.mainThread()).subscribe {
            if(it.event == PlayerEvent.EventType.STARTED) {
                context.bindService(Intent(context, PlayerService::class.java),connection,Context.BIND_AUTO_CREATE)
                visibility = VISIBLE
            }
        }
        if(PlayerService.isRunning()) {
            context.bindService(
                Intent(context, PlayerService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }else{
            // The bar stays hidden until a STARTED event arrives.
            visibility = GONE
        }

    }

    override fun onDetachedFromWindow() {
        // Unbinding first removes the listener, so no callback reaches a detached view.
        unbindPlayer()
        playerDisposable?.dispose()
        super.onDetachedFromWindow()
    }

    override fun onTrackStarted(index: Int, track: AudioTrack, progress: Int, duration: Int) {
        findViewById<TextView>(R.id.timerText)!!.apply {
            // progress is in milliseconds and shows as minutes:seconds, so 125000 gives 2:05.
            text = String.format("%d:%02d", progress/60000, (progress %60000)/1000)
        }
        findViewById<TextView>(R.id.trackTitle)!!.apply {
            text = track.title
        }
        // Art comes from the service's current track, not the track argument. When art is null,
        // the previous image stays.
        playerService!!.getCurrentTrack()!!.apply {
            if(art!=null)
                findViewById<ImageView>(R.id.playingArt)!!.setImageBitmap(art)
        }
        // The icon follows the service's real state: pause while playing, play otherwise.
        playerService!!.apply {
            if(isPlaying())
                findViewById<ImageView>(R.id.playBtn)!!.setImageResource(R.drawable.ic_pause_white_24dp)
            else
                findViewById<ImageView>(R.id.playBtn)!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
        }
    }

    override fun onTrackPaused(index: Int, track: AudioTrack) {
        findViewById<ImageView>(R.id.playBtn)!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
    }

    override fun onProgress(index: Int, track: AudioTrack, progress: Int, duration: Int) {
        findViewById<TextView>(R.id.timerText)!!.apply {
            text = String.format("%d:%02d", progress/60000, (progress %60000)/1000)
        }
    }

    override fun onQueueEmpty() {
        unbindPlayer()
    }

    /**
     * Track updates change nothing in the bar.
     */
    override fun onTrackUpdated(index: Int, track: AudioTrack) {
    }

    /**
     * The bound guard makes repeated calls from detach, onQueueEmpty and disconnection act only
     * once. Clearing playerService lets the click handlers see that no service is bound.
     */
    private fun unbindPlayer(){
        if(bound){
            bound = false
            playerService!!.removeListener(this)
            context.unbindService(connection)
            playerService = null
            visibility = View.GONE
        }
    }


    /**
     * Inner, so the callbacks can set the view's fields and pass the view as the listener.
     */
    private inner class PlayerConnection:ServiceConnection{
        override fun onServiceDisconnected(name: ComponentName?) {
            unbindPlayer()
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The listener is added only after playerService is set, so the callbacks can
            // dereference it.
            playerService = (service as PlayerService.LocalBinder).getService()
            bound = true
            playerService!!.addListener(this@MiniPlayer)
        }

    }
}
