/*
 * Reports a Message's transfer status; position defaults to -1, and it is not a ChatEvent.
 */
package com.brivarex.chat.helpers.events

import com.brivarex.chat.entities.Message

class TransferEvent(val message: Message,val event: TransferStatus,val position: Int = -1) {
    enum class TransferStatus{
        PROGRESS,FINISHED,FAILED,DOWNLOAD_CANCELED,UPLOAD_CANCELED,QUEUED
    }
}
