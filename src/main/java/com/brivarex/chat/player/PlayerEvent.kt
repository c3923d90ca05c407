/*
 * Holds a single player event kind: started, paused or progress.
 */
package com.brivarex.chat.player

class PlayerEvent(val event: PlayerEvent.EventType) {
    enum class EventType {
        STARTED, PAUSED, PROGRESS
    }
}
