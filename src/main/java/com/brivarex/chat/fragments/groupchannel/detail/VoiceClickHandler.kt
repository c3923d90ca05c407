package com.brivarex.chat.fragments.groupchannel.detail

import com.brivarex.chat.adapters.MediaAdapter
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.VoiceMeta
import io.reactivex.functions.Consumer

/**
 * Toggles playback of the clicked voice message and refreshes its item.
 */
internal class VoiceClickHandler(
        private val adapter: MediaAdapter,
        private val fragment: VoiceFragment,
        private val list: List<Message>
) : Consumer<Int> {

    /**
     * The position must refer to the same message in adapter.userMedias and in list, so both have to
     * keep the same order.
     */
    override fun accept(it: Int) {

        val data = adapter.userMedias[it]
        // The cast throws if meta is not a VoiceMeta.
        val meta = data.meta as VoiceMeta
        if (!meta.isPlaying) {
            fragment.viewModel.voicePlayer.toggle(list[it])
        } else {
            fragment.viewModel.voicePlayer.toggle(list[it])
        }

        // The flag is flipped here after the toggle, and the item is then redrawn from it.
        meta.isPlaying = !meta.isPlaying
        adapter.notifyItemChanged(it)
    }

}
