/*
 * Five static setters fill `SearchViewModel`'s dependencies: two DAOs, the chat API, the user
 * holder and the navigation stream. Each writes one field and reads none, so the setters are
 * independent and any order produces the same instance state.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets SearchViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The ConversationDao is stored as userDao and the MessageDao as conversationDao.
 */
public final class SearchViewModel_MembersInjector {
  public static void injectUserDao(SearchViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectChatApi(SearchViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  public static void injectUser(SearchViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectNavEvents(SearchViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  /**
   * The two DAO setters take distinct parameter types, so passing the wrong DAO to either one
   * fails to compile, even where the field names suggest the other type.
   */
  public static void injectMessageDao(SearchViewModel instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }
}
