/*
 * Static setters fill `EarnMoneyViewModel`'s three lateinit fields, one independent assignment
 * each. Writing the field directly from Java skips the Kotlin setter's null check. If null is
 * stored here, later reads throw as though injection never ran.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets EarnMoneyViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class EarnMoneyViewModel_MembersInjector {
  public static void injectNavEvents(EarnMoneyViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  public static void injectUser(EarnMoneyViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectChatApi(EarnMoneyViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }
}
