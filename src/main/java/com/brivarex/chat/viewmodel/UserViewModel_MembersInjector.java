/*
 * Eight static setters fill `UserViewModel`'s dependencies: two API clients, four DAOs, the
 * current-user holder and the socket message stream. Each writes exactly one field and reads none,
 * so any call order gives the same final state.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.events.MessageWrapper;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;
import com.brivarex.chat.persistence.ReceiptDao;
import com.brivarex.chat.persistence.ThreadMessageDao;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets UserViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * Wire by type, not by name: the ThreadMessageDao goes into messageDao, the MessageDao into
 * conversationDao, the ReceiptDao into relationDao and the socket's MessageWrapper stream into
 * messageEvents.
 */
public final class UserViewModel_MembersInjector {
  /**
   * `Api` and `ChatApi` are distinct types kept in separate fields, `api` and `chatApi`, so both
   * clients are available side by side.
   */
  public static void injectApi(UserViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectUserDao(UserViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  /**
   * The method name matches neither its parameter type nor its field, so look this setter up by
   * its `ThreadMessageDao` parameter.
   */
  public static void injectChatDao(UserViewModel instance, ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectUser(UserViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectMessageDao(UserViewModel instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectReceiptDao(UserViewModel instance, ReceiptDao relationDao) {
    instance.relationDao = relationDao;
  }

  public static void injectChatApi(UserViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  /**
   * The processor reference is stored, not a copy, so whatever the caller publishes on it reaches
   * the view model.
   */
  public static void injectSocketEvents(UserViewModel instance, PublishProcessor<MessageWrapper> messageEvents) {
    instance.messageEvents = messageEvents;
  }
}
