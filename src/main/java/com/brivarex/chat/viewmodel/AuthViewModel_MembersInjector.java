/*
 * Fills AuthViewModel's API client, users DAO and session holder, one field per method, in any
 * order. As in ChatViewModel, the ConversationDao is kept in a field named userDao.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

/**
 * Sets AuthViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class AuthViewModel_MembersInjector {
  public static void injectApi(AuthViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectUserDao(AuthViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectUser(AuthViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
