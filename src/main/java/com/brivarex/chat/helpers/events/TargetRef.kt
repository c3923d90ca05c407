/*
 * JSON payload naming a sender, an optional numeric target and a thread; it is not a ChatEvent.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

/**
 * Only thread is readable from Kotlin, and every parameter is required with no defaults.
 */
class TargetRef(
    @SerializedName("sender_id") private val senderId: Long,
    @SerializedName("target_id") private val targetId:Long?,
    @SerializedName("thread") val thread: String,
    @SerializedName("target_type") private val targetType:String,
    @Transient var direction: MessageDirection
)
