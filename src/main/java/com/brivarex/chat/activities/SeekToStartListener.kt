/*
 * Rewinds a prepared MediaPlayer to its start without starting playback.
 */
package com.brivarex.chat.activities

import android.media.MediaPlayer

internal object SeekToStartListener : MediaPlayer.OnPreparedListener {
	override fun onPrepared(player: MediaPlayer) {
		player.seekTo(0)
	}
}
