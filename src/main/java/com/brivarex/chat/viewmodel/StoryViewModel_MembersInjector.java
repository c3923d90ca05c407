/*
 * Static setters fill `StoryViewModel`'s chat API, current-user holder and navigation stream, one
 * field each, in any order. The navigation processor is stored by reference, so the view model's
 * events reach the caller's stream directly.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.ChatApi;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets StoryViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class StoryViewModel_MembersInjector {
  public static void injectChatApi(StoryViewModel instance, ChatApi chatApi) {
    instance.chatApi = chatApi;
  }

  public static void injectUser(StoryViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  public static void injectNavEvents(StoryViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
