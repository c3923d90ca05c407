/*
 * Returns the first message of a MessagePair and throws when it is null.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.MessagePair

object SessionExtractor : (MessagePair) -> Message {
    override fun invoke(pair: MessagePair)=pair.first!!
}
