/*
 * Writes a VerifyDialog's API client, conversation store and current-user holder straight into its
 * fields. For these static setters to reach those fields, the fields must not be private.
 */
package com.brivarex.chat.helpers.dialogs;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

/**
 * Sets VerifyDialog fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class VerifyDialog_MembersInjector {
  public static void injectChatApi(VerifyDialog instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  public static void injectUserDao(VerifyDialog instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectUser(VerifyDialog instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
