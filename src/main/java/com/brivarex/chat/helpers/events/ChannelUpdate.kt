package com.brivarex.chat.helpers.events

import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

/**
 * Activity in a group or channel; time is when it happened. The direction is transient and set
 * after parsing.
 */
class ChannelUpdate(
    @SerializedName("thread") val conversationKey: String = "",
    @SerializedName("time") val time: Long = 0L,
    @Transient var direction: MessageDirection = MessageDirection.SENT
): ChatEvent()
