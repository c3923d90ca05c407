package com.brivarex.chat.fragments;

import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationEvent;
import io.reactivex.h.b_2;

/**
 * Both setters assign fields directly, so navEvents and currentUserHolder must stay non-private in
 * UserSharedMediaFragment.
 */
public final class UserSharedMediaFragmentInjector {
  public static void setSharedMediaSubject(UserSharedMediaFragment target,
      b_2<NavigationEvent> sharedMediaSubject) {
    target.navEvents = sharedMediaSubject;
  }

  public static void setSharedMediaChat(UserSharedMediaFragment target,
      CurrentUserHolder sharedMediaChat) {
    target.currentUserHolder = sharedMediaChat;
  }
}
