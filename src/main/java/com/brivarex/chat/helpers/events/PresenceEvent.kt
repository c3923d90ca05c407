/*
 * Gson-mapped presence update for a user, with a numeric status and a last-seen time.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.helpers.MessageDirection
import com.google.gson.annotations.SerializedName

class PresenceEvent(
    @SerializedName("user_id") val userId:Long = 0L,
    @SerializedName("status") val status:Int = 0,
    @SerializedName("last_seen") val lastSeen:Long = 0L,
    @Transient var direction: MessageDirection= MessageDirection.SENT
): ChatEvent()
