/*
 * One static method writes a single FcmService field; it keeps no state of its own and performs no
 * checks.
 */
package com.brivarex.chat.fcm;

import com.brivarex.chat.helpers.NotificationHelper;

/**
 * Sets FcmService fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The NotificationHelper is stored as notificationBuilder.
 */
public final class FcmService_MembersInjector {
  public static void injectNotificationHelper(FcmService instance, NotificationHelper notificationBuilder) {
    instance.notificationBuilder = notificationBuilder;
  }
}
