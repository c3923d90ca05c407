package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.MessagePair

/**This SessionUnwrapper directive unwraps the first entity from a message pair*/
object SessionUnwrapper : (MessagePair) ->Message?
{
    /**
     * Unlike SessionExtractor, a missing first message gives null, not an exception.
     */
    override fun invoke(pair: MessagePair)=pair.first
}
