/*
 * Pairs a notification with the id it is posted or cancelled under.
 */
package com.brivarex.chat.helpers

import android.app.Notification

data class NotificationWrapper(val id:Int, val notification: Notification?)
