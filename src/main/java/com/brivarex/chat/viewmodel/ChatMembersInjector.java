/*
 * Assigns the user session, ConversationDao and navigation processor fields of a
 * ContactsViewModel2 directly, one field per static method. The fields need package visibility,
 * calls may come in any order, and null passes through unchecked.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.persistence.ConversationDao;

import io.reactivex.processors.PublishProcessor;

public final class ChatMembersInjector {
  public static void injectUser(ContactsViewModel2 instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectUserDao(ContactsViewModel2 instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectSyncEvents(ContactsViewModel2 instance,
      PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
