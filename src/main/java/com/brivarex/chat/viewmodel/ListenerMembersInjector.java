/*
 * Sets the ChatApi, MessageDao, navigation processor and ConversationDao fields of a
 * GroupMembersViewModel by plain assignment, one field per static method. The fields must be
 * visible within this package, calls can come in any order, and null is not rejected.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;

import io.reactivex.processors.PublishProcessor;

public final class ListenerMembersInjector {
  public static void injectChatApi(GroupMembersViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  /**
   * The MessageDao is stored as conversationDao.
   */
  public static void injectMessageDao(GroupMembersViewModel instance,
      MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectSyncEvents(GroupMembersViewModel instance,
      PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  public static void injectUserDao(GroupMembersViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }
}
