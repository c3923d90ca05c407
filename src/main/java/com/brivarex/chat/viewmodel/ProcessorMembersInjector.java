/*
 * Fills the dependency fields of a ConversationViewModel through static methods that each assign
 * one field directly, which requires those fields to be visible within this package. No method
 * reads another's field, so calls can come in any order. A repeated call keeps the last value, and
 * null is stored unchecked.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.helpers.events.ChatEvent;
import com.brivarex.chat.helpers.events.MessageWrapper;
import com.brivarex.chat.helpers.events.TargetRef;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;
import com.brivarex.chat.persistence.ThreadMessageDao;

import io.reactivex.processors.PublishProcessor;

public final class ProcessorMembersInjector {
  public static void injectSyncEvents(ConversationViewModel instance,
      PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  public static void injectChatApi(ConversationViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  /**
   * MessageDao is kept as conversationDao, while the ThreadMessageDao from injectChatDao is kept
   * as messageDao.
   */
  public static void injectMessageDao(ConversationViewModel instance,
      MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectChatDao(ConversationViewModel instance, ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectUserDao(ConversationViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectUser(ConversationViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectStateEvents(ConversationViewModel instance,
      PublishProcessor<TargetRef> typingEvents) {
    instance.typingEvents = typingEvents;
  }

  /**
   * The three processors differ by element type: MessageWrapper goes to messageEvents, ChatEvent
   * to socketServiceEvents and TargetRef, above, to typingEvents.
   */
  public static void injectChatEvents(ConversationViewModel instance,
      PublishProcessor<MessageWrapper> messageEvents) {
    instance.messageEvents = messageEvents;
  }

  public static void injectMessageEvents(ConversationViewModel instance,
      PublishProcessor<ChatEvent> socketServiceEvents) {
    instance.socketServiceEvents = socketServiceEvents;
  }
}
