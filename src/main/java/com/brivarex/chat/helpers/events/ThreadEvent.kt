/*
 * Event naming a thread, serialized under key thread, with a direction that Gson excludes.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

class ThreadEvent(
    @SerializedName("thread") val thread:String,
    @Transient val direction: MessageDirection
): ChatEvent()
