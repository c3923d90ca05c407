/*
 * Gson-mapped event for pinning or unpinning a message by global id within a thread.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

class PinEvent(
    @SerializedName("global_id") val globalId:String = "",
    @SerializedName("thread") val thread:String = "",
    @SerializedName("unpin") val unpin:Boolean = false,
    @SerializedName("message") val message: Message? = null,
    @Transient var direction: MessageDirection=MessageDirection.SENT
): ChatEvent()
