/*
 * Drives one MediaPlayer for voice messages, keeping the player and the message it plays as shared
 * state. toggle decides between pausing or resuming the current player and start, which always
 * goes through stop first so the old player is released before a new one is prepared
 * asynchronously. Completion also ends in stop, and subclasses hook into start, onCompleted and
 * stop.
 */
package com.brivarex.chat.player

import android.media.MediaPlayer
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.VoiceMeta

/**
 * Plays one voice message at a time: toggle starts a message (stopping any other) or pauses and
 * resumes the one playing. The downloaded file is played when there is one, else its remote url.
 */
open class VoicePlayer {

    protected var player: MediaPlayer? = null
    protected var current: Message? = null

    fun toggle(message: Message) {
        val playing = player
        // Message equality decides whether this is the same message; any other message, or no
        // player at all, leads to a fresh start.
        if (playing != null && current == message) {
            if (playing.isPlaying) playing.pause() else playing.start()
            return
        }
        start(message)
    }

    protected open fun start(message: Message) {
        stop()
        val meta = message.meta as? VoiceMeta ?: return
        // An empty localPath falls back to remoteUrl.
        val source = meta.localPath.takeIf { it.isNotEmpty() } ?: meta.remoteUrl
        current = message
        player = MediaPlayer().apply {
            setOnPreparedListener { it.start() }
            setOnCompletionListener { onCompleted() }
            try {
                setDataSource(source)
                prepareAsync()
            } catch (e: Exception) {
                timber.log.Timber.e(e, "Failed playing voice message %s", message.globalId)
                release()
                current = null
                return
            }
        }
    }

    protected open fun onCompleted() {
        stop()
    }

    open fun stop() {
        player?.release()
        player = null
        current = null
    }
}
