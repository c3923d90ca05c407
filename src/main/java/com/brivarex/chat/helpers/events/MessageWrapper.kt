/*
 * Pairs a Message with its direction like MessageEvent, but does not extend ChatEvent.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.MessageDirection

class MessageWrapper(
    val message: Message,
    val direction: MessageDirection
)
