package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import io.reactivex.functions.Predicate

internal object ReceivedMessageFilter:Predicate<ChatEvent>{
    override fun test(t: ChatEvent): Boolean {
        // Keeps only received PresenceEvents; other event types and sent presence events are
        // dropped.
        return  t is PresenceEvent && t.direction == MessageDirection.RECEIVED
    }
}
