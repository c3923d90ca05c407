package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.MessagePair

/**Accepts pairs whose message has type 3.*/
object IsCompletedFilter : (MessagePair) -> Boolean
{
    // Any other type is rejected; a null first message throws.
    override fun invoke(pair: MessagePair)=pair.first!!.type== 3
}
