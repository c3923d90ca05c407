/*
 * Turns chat messages into a playlist and starts the playback service with it. Only messages of
 * type 3 are kept, in their original order, and each becomes an AudioTrack built from its
 * AudioMeta and global id. The tracks travel in the intent under "audio_tracks", with the start
 * position under "play_index".
 */
package com.brivarex.chat.player

import android.content.Context
import android.content.Intent
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.AudioMeta

class PlayerLauncher {
    companion object {
        fun startPlaylist(context: Context, audioMessages: Collection<Message>, atIndex: Int) {

            val list = mutableListOf<Message>()

            // only messages of type 3 (audio) are queued
            audioMessages.forEach {
                if(it.type == 3) list.add(it)
            }
            val audioTracks = list.map {
                // Every type-3 message is expected to carry AudioMeta; any other meta type makes
                // this cast throw ClassCastException.
                val meta = it.meta as AudioMeta
                return@map AudioTrack(meta.localPath, meta.mediaTitle, null, meta.mediaSubTitle, false, false, false, meta.remoteUrl, it.globalId)
            }

            //putParcelableArrayListExtra needs an ArrayList
            val intentData = arrayListOf<AudioTrack>()
            intentData.addAll(audioTracks)
            val intent = Intent(context, PlayerService::class.java)
            intent.putParcelableArrayListExtra("audio_tracks", intentData)
            // atIndex is sent unchanged; it is not shifted for messages dropped by the type filter
            // above.
            intent.putExtra("play_index", atIndex)
            context.startService(intent)
        }
    }
}
