/*
 * Pairs a message global id with its content, mapped for Gson under snake_case keys.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

class ContentEvent(
    @SerializedName("global_id") val globalId:String = "",
    @SerializedName("content") val content:String = "",
    @Transient var direction: MessageDirection=MessageDirection.SENT
): ChatEvent()
