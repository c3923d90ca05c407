/*
 * Static setters give `SettingsViewModel` its API client, conversation DAO and current-user
 * holder. They share no state beyond the target instance, so any call order yields the same
 * fields. The `ConversationDao` goes into `userDao`.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

/**
 * Sets SettingsViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class SettingsViewModel_MembersInjector {
  public static void injectApi(SettingsViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectUserDao(SettingsViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectUser(SettingsViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
