/*
 * Sets a UserSharedMediaFragment's navigation processor and user holder, each by direct field
 * assignment with no checks. Either setter may run first.
 */
package com.brivarex.chat.fragments;

import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import io.reactivex.processors.PublishProcessor;

public final class UserSharedMediaFragmentInjector {
  public static void setSharedMediaSubject(UserSharedMediaFragment target,
      PublishProcessor<NavigationRequest> sharedMediaSubject) {
    target.navEvents = sharedMediaSubject;
  }

  /**
   * Assigns the holder to userSession, despite the parameter name.
   */
  public static void setSharedMediaChat(UserSharedMediaFragment target,
      CurrentUserHolder sharedMediaChat) {
    target.userSession = sharedMediaChat;
  }
}
