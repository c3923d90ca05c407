package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.MessagePair

/**This MessageTextExtractor directive unwraps the message's global id*/
object MessageTextExtractor : (MessagePair) ->String
{
    // Yields the first message's globalId; a null first message throws.
    override fun invoke(pair: MessagePair)=pair.first!!.globalId
}
