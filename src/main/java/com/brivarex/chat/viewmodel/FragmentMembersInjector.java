/*
 * Writes the dependency fields of a ConversationInfoViewModel by direct assignment, one field per
 * static method, so those fields must stay visible within this package. The methods are
 * independent: order does not matter, a second call overwrites the first, and null is stored
 * without complaint.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.helpers.events.ChatEvent;
import com.brivarex.chat.persistence.MessageDao;
import com.brivarex.chat.persistence.ThreadMessageDao;
import com.brivarex.chat.player.VoicePlayer;

import io.reactivex.processors.PublishProcessor;

public final class FragmentMembersInjector {
  public static void injectChatApi(ConversationInfoViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  /**
   * The CurrentUserHolder is stored in the field named participant, unlike the userSession field
   * the other injectors set.
   */
  public static void injectUser(ConversationInfoViewModel instance,
      CurrentUserHolder participant) {
    instance.participant = participant;
  }

  /**
   * ThreadMessageDao goes to messageDao and, in the next method, MessageDao goes to
   * conversationDao.
   */
  public static void injectChatDao(ConversationInfoViewModel instance,
      ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectMessageDao(ConversationInfoViewModel instance,
      MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectMessageEvents(ConversationInfoViewModel instance,
      PublishProcessor<ChatEvent> socketServiceEvents) {
    instance.socketServiceEvents = socketServiceEvents;
  }

  public static void injectSyncEvents(ConversationInfoViewModel instance,
      PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  public static void injectPlayerController(ConversationInfoViewModel instance,
      VoicePlayer voicePlayer) {
    instance.voicePlayer = voicePlayer;
  }
}
