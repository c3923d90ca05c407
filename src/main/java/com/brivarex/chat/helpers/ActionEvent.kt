/*
 * Event carrying a message press type, the chosen action, a count and an optional value.
 */
package com.brivarex.chat.helpers

import com.brivarex.chat.adapters.MessageAdapter

class ActionEvent(
    val pressEventType: MessageAdapter.ClickType,
    val actionType: MessageAdapter.MessageAction,
    val count : Int,
    val value : Any? = null
)
