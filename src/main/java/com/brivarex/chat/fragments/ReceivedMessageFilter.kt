package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import io.reactivex.functions.Predicate

/**
 * Passes only PresenceEvents whose direction is RECEIVED; other event types and sent presence
 * events are dropped.
 */
object ReceivedMessageFilter : Predicate<ChatEvent> {
    override fun test(it: ChatEvent): Boolean {
        return it is PresenceEvent && it.direction == MessageDirection.RECEIVED
    }
}
