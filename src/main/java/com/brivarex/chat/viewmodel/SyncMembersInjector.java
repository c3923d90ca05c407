/*
 * Sets the Api, ConversationDao and user session fields of a ProfileViewModel by plain assignment,
 * one per static method, in any order and with no null checks.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

public final class SyncMembersInjector {
  public static void injectApi(ProfileViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectUserDao(ProfileViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectUser(ProfileViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
