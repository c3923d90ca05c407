/*
 * Empty open base type that most event classes here extend; it holds no state.
 */
package com.brivarex.chat.helpers.events

open class ChatEvent {

}
