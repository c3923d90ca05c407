/*
 * Assigns the MessageDao, navigation processor and ChatApi fields of a ChannelViewModel2 directly,
 * one per static method. The fields must be visible within this package, order is free, and null
 * goes through unchecked.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.persistence.MessageDao;

import io.reactivex.processors.PublishProcessor;

public final class ReceiverMembersInjector {
  /**
   * The MessageDao lands in conversationDao.
   */
  public static void injectMessageDao(ChannelViewModel2 instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectSyncEvents(ChannelViewModel2 instance,
      PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  public static void injectChatApi(ChannelViewModel2 instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }
}
