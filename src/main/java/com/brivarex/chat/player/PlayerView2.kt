/*
 * Shows playback controls for PlayerService: play/pause, next, previous, a seek bar, repeat and
 * shuffle buttons, a track list, and artwork that shrinks as the list scrolls. The view binds to
 * the service when created, and binds again on attach if the service is running. Once connected,
 * it registers itself as a PlaybackListener, and from then on the service's callbacks drive the
 * UI. Button clicks do nothing until a service is connected. The fields service, bound and adapter
 * are shared state; unbindPlayer clears all three, so the next onTrackStarted builds a fresh
 * adapter.
 */
package com.brivarex.chat.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class PlayerView2 constructor(context: Context) : FrameLayout(context), PlayerService.PlaybackListener {

    /**
     * Tint applied to the shuffle button while shuffle is on; it is read from colorPrimary at the
     * end of init.
     */
    private var activeColor: Int = 0

    //region Service connection
    private var service: PlayerService? = null

    /**
     * True from onServiceConnected until unbindPlayer runs; it gates user seeks and keeps
     * unbindPlayer from running twice.
     */
    private var bound: Boolean = false

    /**
     * Created on the first onTrackStarted; set back to null on an empty queue or an unbind, so the
     * next start rebuilds it against the service's current playlist.
     */
    private var adapter: TrackAdapter? = null

    /**
     * Subscription to the adapter's click subject, which forwards each emitted value to seekTo2.
     */
    private var progressDisposable: Disposable? = null;

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            // Clears listener and state through the same path as a normal detach.
            unbindPlayer()
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast assumes the service returns its LocalBinder, so it must run in the same
            // process.
            service = (binder as PlayerService.LocalBinder).getService()
            bound = true;
            service!!.addListener(this@PlayerView2)
            // Shows the current shuffle and repeat state right away, before any playback callback
            // arrives.
            updateControls()
        }

    }
    //endregion

    init {
        // BIND_AUTO_CREATE creates the service if it does not exist yet.
        context.bindService(Intent(context, PlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        val view = LayoutInflater.from(context).inflate(R.layout.player_control, this, false)
        addView(view)

        findViewById<ImageView>(R.id.playBtn)!!.setOnClickListener {
            // Clicks before the connection completes are ignored.
            if (this.service == null) return@setOnClickListener
            if (this.service!!.isPlaying()) {
                this.service!!.pause()
            } else {
                this.service!!.playOrResume()
            }
        }

        findViewById<ImageView>(R.id.nextBtn)!!.setOnClickListener {
            if (this.service == null) return@setOnClickListener
            this.service!!.playNext()
        }

        findViewById<ImageView>(R.id.prevBtn)!!.setOnClickListener {
            if (this.service == null) return@setOnClickListener
            this.service!!.playPrevious()
        }

        findViewById<SeekBar>(R.id.seekBar)!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, isFromUser: Boolean) {
                // Progress set in code by onProgress or onTrackStarted also fires this listener
                // with isFromUser false; without this check, every progress update would trigger a
                // seek.
                if (isFromUser && bound) {
                    service?.seekTo2(progress)
                }
            }
        })

        // Locals captured by the two listeners below. maxHeight stays 0 until the artwork first
        // lays out with a nonzero height.
        var maxHeight = 0;
        var currentHeight = 0;

        findViewById<ImageView>(R.id.playingArt)!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Records the natural artwork height only once; later layouts, including those
                // caused by the shrinking below, never overwrite it.
                if (maxHeight == 0) {
                    maxHeight = findViewById<ImageView>(R.id.playingArt)!!.height
                    currentHeight = maxHeight
                }
            }
        })

        findViewById<RecyclerView>(R.id.recyclerView)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (maxHeight > 0) {
                    // currentHeight itself is not clamped, only the applied height. Example with
                    // maxHeight 300: dy 120 gives 180; dy 250 then gives -70 and a height of 0;
                    // scrolling back by dy -70 returns to 0, so the artwork reappears only after
                    // the overshoot is undone.
                    currentHeight -= dy
                    val imageView = findViewById<ImageView>(R.id.playingArt)!!
                    val params = findViewById<ImageView>(R.id.playingArt)!!.layoutParams
                    params.height = if (currentHeight > maxHeight) maxHeight else if (currentHeight < 0) 0 else currentHeight
                    imageView.layoutParams = params
                }
            }
        })

        findViewById<ImageView>(R.id.repeatModeBtn)!!.setOnClickListener {
            if (this.service == null) return@setOnClickListener
            // Cycles ALL to ONE to NONE and back to ALL.
            when (this.service!!.repeatMode) {
                PlayerService.RepeatMode.ALL -> {
                    this.service!!.repeatMode = PlayerService.RepeatMode.ONE
                }
                PlayerService.RepeatMode.ONE -> {
                    this.service!!.repeatMode = PlayerService.RepeatMode.NONE
                }
                PlayerService.RepeatMode.NONE -> {
                    this.service!!.repeatMode = PlayerService.RepeatMode.ALL
                }
            }
            updateControls()
        }

        findViewById<ImageView>(R.id.shuffleBtn)!!.setOnClickListener {
            if (this.service == null) return@setOnClickListener
            this.service!!.shuffle = !this.service!!.shuffle
            updateControls()
        }

        activeColor = context.resources.getColor(R.color.colorPrimary)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebinds after a detach has unbound, but only if the service already runs, so reattaching
        // never creates the service here.
        if (PlayerService.isRunning()) {
            context.bindService(Intent(context, PlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onDetachedFromWindow() {
        // Removes the listener before the view leaves the window, so the service stops calling
        // into a detached view.
        unbindPlayer()
        super.onDetachedFromWindow()
    }

    override fun onTrackPaused(index: Int, track: AudioTrack) {
        findViewById<ImageView>(R.id.playBtn)!!.setImageResource(R.drawable.ic_play)
    }

    override fun onTrackStarted(index: Int, track: AudioTrack, progress: Int, duration: Int) {
        updateControls()
        findViewById<SeekBar>(R.id.seekBar)!!.max = duration
        findViewById<SeekBar>(R.id.seekBar)!!.progress = progress

        // Converts milliseconds to m:ss; for example, 125000 ms gives 125000/60000 = 2 and
        // (125000%60000)/1000 = 5, shown as "2:05".
        findViewById<TextView>(R.id.currentTimeText)!!.text = String.format("%d:%02d", progress / 60000, progress % 60000 / 1000)
        findViewById<TextView>(R.id.finalTimeText)!!.text = String.format("%d:%02d", duration / 60000, duration % 60000 / 1000)

        // If the new track has no art, the previous track's image stays visible.
        if (service!!.getCurrentTrack()!!.art != null) {
            findViewById<ImageView>(R.id.playingArt)!!.setImageBitmap(service!!.getCurrentTrack()!!.art)
        }

        if (service!!.isPlaying()) {
            findViewById<ImageView>(R.id.playBtn)!!.setImageResource(R.drawable.ic_pause)
        } else {
            findViewById<ImageView>(R.id.playBtn)!!.setImageResource(R.drawable.ic_play)
        }

        // The adapter is built once per binding or queue; later starts only call
        // notifyDataSetChanged, which rebinds every row.
        if (adapter == null) {
            val ctx = this.context
            adapter = TrackAdapter(ctx, service!!.playlist)
            progressDisposable = adapter!!.clickSubject.subscribe(object : Consumer<Int> {
                override fun accept(t: Int) {
                    service!!.seekTo2(t)
                }
            })
            findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = LinearLayoutManager(ctx)
            findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
            // Turning off change animations stops the frequent notifyItemChanged calls from
            // onTrackUpdated from cross-fading rows.
            findViewById<RecyclerView>(R.id.recyclerView)!!.itemAnimator = DefaultItemAnimator().apply {
                supportsChangeAnimations = false
            }
        } else {
            findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Only the position changes here; the seek bar's max and the final time text are set in
     * onTrackStarted.
     */
    override fun onProgress(index: Int, track: AudioTrack, progress: Int, duration: Int) {
        findViewById<SeekBar>(R.id.seekBar)!!.progress = progress
        findViewById<TextView>(R.id.currentTimeText)!!.text = String.format("%d:%02d", progress / 60000, progress % 60000 / 1000)
    }

    override fun onQueueEmpty() {
        findViewById<SeekBar>(R.id.seekBar)!!.progress = 0
        findViewById<ImageView>(R.id.playBtn)!!.setImageResource(R.drawable.ic_play)
        // The old adapter stays attached to the RecyclerView until the next onTrackStarted
        // replaces it.
        adapter = null
    }

    override fun onTrackUpdated(index: Int, track: AudioTrack) {
        val recycler = findViewById<RecyclerView>(R.id.recyclerView)!!
        // RecyclerView throws if notified while it computes a layout, so this update is dropped in
        // that case, not deferred.
        if (!recycler.isComputingLayout) {
            adapter?.notifyItemChanged(index)
        }
    }

    /**
     * Callers must have a connected service, because service!! throws when it is null.
     */
    private fun updateControls() {
        if (service!!.shuffle) {
            findViewById<ImageView>(R.id.shuffleBtn)!!.setColorFilter(activeColor)
        } else {
            findViewById<ImageView>(R.id.shuffleBtn)!!.clearColorFilter()
        }

        when (service!!.repeatMode) {
            PlayerService.RepeatMode.ALL -> {
                findViewById<ImageView>(R.id.repeatModeBtn)!!.setImageResource(R.drawable.ic_repeat_all)
            }
            PlayerService.RepeatMode.ONE -> {
                findViewById<ImageView>(R.id.repeatModeBtn)!!.setImageResource(R.drawable.ic_repeat_one)
            }
            PlayerService.RepeatMode.NONE -> {
                findViewById<ImageView>(R.id.repeatModeBtn)!!.setImageResource(R.drawable.ic_repeat_off)
            }
        }
    }

    private fun unbindPlayer() {
        // The bound check turns a second call into a no-op, for example onDetachedFromWindow after
        // onServiceDisconnected.
        if (bound) {
            bound = false;
            service!!.removeListener(this)
            context.unbindService(serviceConnection);
            service = null
            // Dropping the adapter makes the next connection's first onTrackStarted build a new
            // one.
            adapter = null
        }
    }
}
