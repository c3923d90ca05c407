/*
 * Mutable holder for up to two messages plus an attached user.
 */
package com.brivarex.chat.entities

class MessagePair(
    var first : Message? = null,
    var second : Message? = null,
    var attachment: User? = null,
    private var flags: Int = 0
)
