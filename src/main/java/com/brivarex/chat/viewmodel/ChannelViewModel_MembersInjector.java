/*
 * Fills ChannelViewModel's chat API, conversations DAO and navigation processor, one field per
 * method, in any order. ChatViewModel keeps the same three types under the same field names:
 * chatApi for joins and link previews, conversationDao for conversation rows, navEvents for screen
 * changes.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.persistence.MessageDao;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets ChannelViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The MessageDao is stored as conversationDao.
 */
public final class ChannelViewModel_MembersInjector {
  public static void injectChatApi(ChannelViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  public static void injectMessageDao(ChannelViewModel instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectNavEvents(ChannelViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
