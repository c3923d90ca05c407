/*
 * Gives SocketService its session holder, three DAOs, notification helper, Gson and three event
 * processors. Each method writes exactly one field, so the methods do not depend on each other and
 * can run in any order. When the same PublishProcessor instances are also given to ChatViewModel,
 * the two sides share events over them. ChatViewModel publishes outgoing messages, typing and
 * socket requests marked SENT, and acts only on events marked RECEIVED. Because both directions
 * travel on one processor, every subscriber has to filter by direction.
 */
package com.brivarex.chat.services;

import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NotificationHelper;
import com.brivarex.chat.helpers.events.ChatEvent;
import com.brivarex.chat.helpers.events.MessageWrapper;
import com.brivarex.chat.helpers.events.TargetRef;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;
import com.brivarex.chat.persistence.ThreadMessageDao;
import com.google.gson.Gson;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets SocketService fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * Same field names as the view models that share these streams: the MessageWrapper stream is
 * messageEvents, the TargetRef stream typingEvents, the ChatEvent stream socketServiceEvents; the
 * ThreadMessageDao is messageDao, the MessageDao conversationDao, the ConversationDao userDao.
 */
public final class SocketService_MembersInjector {
  /**
   * userSession is the same holder type ChatViewModel reads currentUser from, so both see one
   * signed-in user when one instance is passed.
   */
  public static void injectUser(SocketService instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectSocketEvents(SocketService instance, PublishProcessor<MessageWrapper> messageEvents) {
    instance.messageEvents = messageEvents;
  }

  public static void injectTypingEvents(SocketService instance, PublishProcessor<TargetRef> typingEvents) {
    instance.typingEvents = typingEvents;
  }

  public static void injectMediaEvents(SocketService instance, PublishProcessor<ChatEvent> socketServiceEvents) {
    instance.socketServiceEvents = socketServiceEvents;
  }

  public static void injectChatDao(SocketService instance, ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectMessageDao(SocketService instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectUserDao(SocketService instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectNotificationHelper(SocketService instance, NotificationHelper notificationBuilder) {
    instance.notificationBuilder = notificationBuilder;
  }

  public static void injectGson(SocketService instance, Gson gson) {
    instance.gson = gson;
  }
}
