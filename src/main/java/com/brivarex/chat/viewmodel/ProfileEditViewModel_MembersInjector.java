/*
 * Static setters give `ProfileEditViewModel` its user holder, API client and conversation DAO.
 * Each touches only its own field, so call order does not matter. The `ConversationDao` ends up in
 * the field named `userDao`.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

/**
 * Sets ProfileEditViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class ProfileEditViewModel_MembersInjector {
  public static void injectUser(ProfileEditViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectApi(ProfileEditViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectUserDao(ProfileEditViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }
}
