package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import io.reactivex.functions.Predicate

/**
 * Passes only PresenceEvents whose direction is RECEIVED; every other event is dropped.
 */
object ReceivedMessageFilter : Predicate<ChatEvent> {
    override fun test(it: ChatEvent): Boolean {
        return it is PresenceEvent && it.direction == MessageDirection.RECEIVED
    }
}
