/*
 * Fills the dependency fields of a GroupViewModel by direct assignment, with one static method per
 * field, so those fields must stay visible within this package. Each method writes only its own
 * field, so calls may come in any order. A repeated call replaces the earlier value, and null is
 * stored without a check.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;

import io.reactivex.processors.PublishProcessor;

public final class ActivityMembersInjector {
  public static void injectChatApi(GroupViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  public static void injectMessageDao(GroupViewModel instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectUser(GroupViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectSyncEvents(GroupViewModel instance,
      PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  public static void injectUserDao(GroupViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }
}
