/*
 * Whether a message was sent or received.
 */
package com.brivarex.chat.helpers

enum class MessageDirection {SENT , RECEIVED}
