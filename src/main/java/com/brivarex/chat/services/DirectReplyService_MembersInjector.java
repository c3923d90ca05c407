/*
 * Static setters that fill DirectReplyService's five fields: three DAOs, the Api and the
 * CurrentUserHolder, one field per call. They keep no state and do no checks, so calls may come in
 * any order and a repeated call replaces the earlier value. The holder ends up in userSession.
 */
package com.brivarex.chat.services;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;
import com.brivarex.chat.persistence.ThreadMessageDao;

/**
 * Sets DirectReplyService fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * Wire by type, not by name: the ThreadMessageDao goes into messageDao, the MessageDao into
 * conversationDao and the ConversationDao into userDao.
 */
public final class DirectReplyService_MembersInjector {
  public static void injectChatDao(DirectReplyService instance, ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectMessageDao(DirectReplyService instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectUserDao(DirectReplyService instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectApi(DirectReplyService instance, Api api) {
    instance.api = api;
  }

  public static void injectUser(DirectReplyService instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
