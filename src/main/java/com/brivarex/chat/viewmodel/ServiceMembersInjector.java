/*
 * Assigns the ChatApi, user session and navigation processor fields of a MakeMoneyViewModel
 * directly, one field per static method. The fields must be visible within this package, order is
 * free, and null is not rejected.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

public final class ServiceMembersInjector {
  public static void injectChatApi(MakeMoneyViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  public static void injectUser(MakeMoneyViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectSyncEvents(MakeMoneyViewModel instance,
      PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
