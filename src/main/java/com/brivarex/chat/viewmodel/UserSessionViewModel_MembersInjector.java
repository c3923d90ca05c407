/*
 * Stores the user holder straight into the lateinit field, which skips Kotlin's setter null check,
 * so a stored null makes later reads throw.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.entities.CurrentUserHolder;

/**
 * Sets UserSessionViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class UserSessionViewModel_MembersInjector {
  public static void injectUser(UserSessionViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
