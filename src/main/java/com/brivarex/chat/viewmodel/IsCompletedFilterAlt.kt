package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.MessagePair

/**Accepts pairs whose message has type 3.*/
object IsCompletedFilterAlt : (MessagePair) -> Boolean
{
    // Same test as IsCompletedFilter; a null first message throws.
    override fun invoke(pair: MessagePair)=pair.first!!.type== 3
}
