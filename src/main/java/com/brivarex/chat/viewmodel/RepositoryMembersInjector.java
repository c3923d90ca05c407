/*
 * Sets the Api, user session and ConversationDao fields of a ContactsViewModel3 by direct
 * assignment, one per static method, in any order and without null checks.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

public final class RepositoryMembersInjector {
  public static void injectApi(ContactsViewModel3 instance, Api api) {
    instance.api = api;
  }

  public static void injectUser(ContactsViewModel3 instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectUserDao(ContactsViewModel3 instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }
}
