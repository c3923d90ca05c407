/*
 * Minimal event carrying only a thread identifier, with no direction or serialization annotations.
 */
package com.brivarex.chat.helpers.events

class ThreadRefEvent(
    val thread: String
): ChatEvent()
