/*
 * Three static setters fill `PaymentViewModel`'s API client, conversation DAO and current-user
 * holder. Each writes only its own field and reads nothing, so they may run in any order with the
 * same result.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

/**
 * Sets PaymentViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class PaymentViewModel_MembersInjector {
  public static void injectChatApi(PaymentViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  public static void injectUserDao(PaymentViewModel instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectUser(PaymentViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
