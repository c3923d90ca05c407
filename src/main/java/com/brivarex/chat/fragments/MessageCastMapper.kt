/*
 * Narrows a ChatEvent to PresenceEvent by casting, throwing ClassCastException for any other type,
 * so it belongs after a filter such as ReceivedMessageFilter.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.PresenceEvent
import io.reactivex.functions.Function

internal object MessageCastMapper:Function<ChatEvent,PresenceEvent>{
    override fun apply(t: ChatEvent): PresenceEvent {
        return (t as PresenceEvent)
    }

}
