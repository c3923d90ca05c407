/*
 * Gson-mapped event linking a message global id in a thread to a target given by type and id
 * strings.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

class TargetEvent(
    @SerializedName("global_id") val globalId:String = "",
    @SerializedName("thread") val thread:String = "",
    @SerializedName("target_type") val targetType:String = "",
    @SerializedName("target_id") val targetId:String = "",
    @SerializedName("mutual") val mutual:Boolean = false,
    @Transient var direction: MessageDirection=MessageDirection.SENT
): ChatEvent()
