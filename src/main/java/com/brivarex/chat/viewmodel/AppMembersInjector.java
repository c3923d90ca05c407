/*
 * Sets the dependency fields of a ChatViewModel by direct assignment, with each static method
 * writing a single field, which therefore must remain visible within this package. The methods
 * share no state, so their order does not matter. Calling one twice keeps the last value, and
 * nothing checks for null.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.App;
import com.brivarex.chat.api.Api;
import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.helpers.NotificationHelper;
import com.brivarex.chat.helpers.events.ChatEvent;
import com.brivarex.chat.helpers.events.MessageWrapper;
import com.brivarex.chat.helpers.events.TargetRef;
import com.brivarex.chat.helpers.events.TransferEvent;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;
import com.brivarex.chat.persistence.ThreadMessageDao;
import com.brivarex.chat.player.WaveVoicePlayer;

import io.reactivex.processors.PublishProcessor;

public final class AppMembersInjector {
  public static void injectApp(ChatViewModel instance, App app) {
    instance.app = app;
  }

  /**
   * The ThreadMessageDao goes into the field named messageDao, while the MessageDao from
   * injectMessageDao goes into conversationDao.
   */
  public static void injectChatDao(ChatViewModel instance, ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectUser(ChatViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectUserDao(ChatViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectMessageDao(ChatViewModel instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  /**
   * The MessageWrapper processor is stored as messageEvents. injectMessageEvents stores the
   * ChatEvent processor separately as socketServiceEvents, and the two fields have different
   * element types.
   */
  public static void injectChatEvents(ChatViewModel instance, PublishProcessor<MessageWrapper> messageEvents) {
    instance.messageEvents = messageEvents;
  }

  /**
   * The TargetRef processor is stored as typingEvents, and the TransferEvent processor, below, as
   * transferEvents.
   */
  public static void injectStateEvents(ChatViewModel instance, PublishProcessor<TargetRef> typingEvents) {
    instance.typingEvents = typingEvents;
  }

  public static void injectReceiverEvents(ChatViewModel instance,
      PublishProcessor<TransferEvent> transferEvents) {
    instance.transferEvents = transferEvents;
  }

  public static void injectApi(ChatViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectChatApi(ChatViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  /**
   * The NotificationHelper is kept in the field named notificationBuilder.
   */
  public static void injectServiceHelper(ChatViewModel instance,
      NotificationHelper notificationBuilder) {
    instance.notificationBuilder = notificationBuilder;
  }

  public static void injectMessageEvents(ChatViewModel instance,
      PublishProcessor<ChatEvent> socketServiceEvents) {
    instance.socketServiceEvents = socketServiceEvents;
  }

  public static void injectSyncEvents(ChatViewModel instance,
      PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  /**
   * Takes a WaveVoicePlayer and stores it as voicePlayer, whereas FragmentMembersInjector fills
   * its voicePlayer with a VoicePlayer.
   */
  public static void injectPlayerService(ChatViewModel instance,
      WaveVoicePlayer voicePlayer) {
    instance.voicePlayer = voicePlayer;
  }
}
