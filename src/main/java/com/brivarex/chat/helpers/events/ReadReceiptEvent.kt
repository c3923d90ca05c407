/*
 * Gson-mapped read receipt for a thread, carrying a global id, an optional message list, a flag
 * and type strings.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

class ReadReceiptEvent(
    @SerializedName("thread") val thread:String = "",
    @SerializedName("global_id") val globalId:String = "",
    @SerializedName("unixTimeStamp") val timestamp: Long = -1,
    @SerializedName("dir") val dir: String = "",
    @SerializedName("messages") val messages: List<Message>? = null,
    @SerializedName("by_global_id") val byGlobalId:Boolean = false,
    @SerializedName("target_type") val targetType:String = "single",
    @SerializedName("reference_type") val referenceType:String = "none",
    @Transient var direction: MessageDirection=MessageDirection.SENT
): ChatEvent()
