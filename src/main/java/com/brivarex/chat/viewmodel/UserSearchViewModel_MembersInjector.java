/*
 * Two static setters fill `UserSearchViewModel`'s DAOs, and the `ConversationDao` goes into
 * `userDao`. Each is a lone field write, so the pair may run in either order.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.MessageDao;

/**
 * Sets UserSearchViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The MessageDao is stored as conversationDao.
 */
public final class UserSearchViewModel_MembersInjector {
  public static void injectMessageDao(UserSearchViewModel instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectUserDao(UserSearchViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }
}
