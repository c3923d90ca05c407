package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.MessagePair

/**Accepts pairs whose message has direction 1 and a delivery state other than 4.*/
object EligibilityFilter : (MessagePair) -> Boolean
{
    // A null first message is rejected instead of throwing, unlike IsCompletedFilter.
    override fun invoke(pair: MessagePair)=(pair.first != null && ((pair.first!!.direction==1&&pair.first!!.deliveryState!=4)))
}
