/*
 * Mutable holder of an id, title, body and flag, where path is simply a read-only view of body.
 */
package com.brivarex.chat.entities

/**
 * A picture of the device gallery: its media id, file name, file path (body), and whether it is
 * picked (isEnabled).
 */
class ChatNotification(
    var id: Long,
    var title: String,
    var body: String,
    var isEnabled: Boolean = false
) {
    val path: String
        get() = body
}
