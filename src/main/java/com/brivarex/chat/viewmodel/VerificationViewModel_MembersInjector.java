/*
 * Static setters that write a VerificationViewModel's three dependencies straight into its fields.
 * Each call is independent, so the order does not matter.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

/**
 * Sets VerificationViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class VerificationViewModel_MembersInjector {
  public static void injectApi(VerificationViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectUserDao(VerificationViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  /**
   * The argument goes into the field userSession, although the method is named injectUser.
   */
  public static void injectUser(VerificationViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
