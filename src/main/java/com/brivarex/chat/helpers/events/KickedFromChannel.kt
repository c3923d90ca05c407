package com.brivarex.chat.helpers.events

import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

/**
 * The signed-in user was removed from the group or channel of this thread.
 */
class KickedFromChannel(
    @SerializedName("thread") val conversationKey: String = "",
    @Transient var direction: MessageDirection = MessageDirection.SENT
): ChatEvent()
