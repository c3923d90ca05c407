package com.brivarex.chat.entities

/**
 * A row of the conversation list: the conversation and its last message (null when the LEFT JOIN
 * found none).
 */
class ConversationMessageTarget(
    var conversation: Conversation,
    var message: Message?
)
