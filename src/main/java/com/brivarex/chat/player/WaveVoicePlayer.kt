/*
 * Adds a progress display to VoicePlayer by running a self-reposting Runnable on the main looper
 * while a player exists. play attaches the wave view for a newly started message and restarts the
 * tick loop; stop cancels the loop, resets and detaches the view, then releases the player.
 */
package com.brivarex.chat.player

import android.os.Handler
import android.os.Looper
import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.audiowave.AudioWaveView

/**
 * A VoicePlayer that shows the playing message's progress on its wave view, every 100 ms, and
 * resets the wave when playback stops.
 */
class WaveVoicePlayer : VoicePlayer() {

    private var waveView: AudioWaveView? = null
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val playing = player ?: return
            // Duration is not positive before preparation, so ticks skip the division until then;
            // 3000 ms of 12000 gives 25.
            if (playing.duration > 0) {
                waveView?.setProgress(playing.currentPosition * 100f / playing.duration)
            }
            handler.postDelayed(this, 100)
        }
    }

    fun play(message: Message, waveView: AudioWaveView?) {
        // Read before toggle, because toggle's start replaces current.
        val sameMessage = current == message
        toggle(message)
        if (!sameMessage) {
            // On a new message start already ran stop, which cleared the old view; a pause or
            // resume keeps the view attached.
            this.waveView = waveView
        }
        // Removing first keeps a single tick loop; if starting failed, player is null and no loop
        // starts.
        handler.removeCallbacks(tick)
        if (player != null) handler.post(tick)
    }

    override fun stop() {
        handler.removeCallbacks(tick)
        waveView?.setProgress(0f)
        waveView = null
        super.stop()
    }
}
