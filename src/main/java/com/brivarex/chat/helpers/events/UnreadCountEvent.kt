/*
 * Unread count for a thread; unlike ContentEvent, direction here lacks @Transient, so Gson
 * includes it.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

class UnreadCountEvent(
    @SerializedName("thread") val thread:String,
    @SerializedName("count") val count: Int = 0,
    var direction: MessageDirection=MessageDirection.SENT
): ChatEvent()
