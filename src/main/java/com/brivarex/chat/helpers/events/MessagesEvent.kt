/*
 * Event for a batch of Messages in a thread at a timestamp; messages and parentId default to null
 * and targetType to "single".
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.MessageDirection

class MessagesEvent(
    val direction: MessageDirection,
    val thread: String,
    val timestamp: Long,
    val messages: List<Message>? = null,
    val targetType: String = "single",
    val parentId: Int? = null
): ChatEvent()
