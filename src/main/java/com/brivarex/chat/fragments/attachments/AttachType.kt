/*
 * Names the kinds of media a user can pick in the attachment sheet.
 */
package com.brivarex.chat.fragments.attachments

enum class AttachType {
    VIDEO, PHOTO, AUDIO, FILE
}
