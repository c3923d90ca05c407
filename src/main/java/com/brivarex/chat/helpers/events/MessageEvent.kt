/*
 * Event pairing one Message with its MessageDirection, with no serialization annotations.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.MessageDirection

class MessageEvent(
    val message: Message,
    val direction: MessageDirection
): ChatEvent()
