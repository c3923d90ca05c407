/*
 * Static setters fill `LocationViewModel`'s three lateinit fields, one assignment each, in any
 * order. Writing the field directly skips the Kotlin setter's null check, so a null stored here
 * makes the next read of that property throw as though injection never ran.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets LocationViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class LocationViewModel_MembersInjector {
  public static void injectChatApi(LocationViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  public static void injectUser(LocationViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectNavEvents(LocationViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
