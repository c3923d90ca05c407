/*
 * Three static setters fill `UsersViewModel`'s two DAOs and current-user holder. Each is a single
 * field write, independent of the others, so call order does not matter. The `ConversationDao`
 * lands in `userDao`.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;

/**
 * Sets UsersViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The MessageDao is stored as conversationDao.
 */
public final class UsersViewModel_MembersInjector {
  public static void injectMessageDao(UsersViewModel instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectUserDao(UsersViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectUser(UsersViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
