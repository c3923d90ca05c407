/*
 * Casts each ChatEvent to PresenceEvent inside map. Any other event type throws
 * ClassCastException, so input must be filtered first.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import io.reactivex.functions.Function

object ReceivedMessageCast : Function<ChatEvent, PresenceEvent> {
    override fun apply(it: ChatEvent): PresenceEvent {
        return it as PresenceEvent
    }
}
