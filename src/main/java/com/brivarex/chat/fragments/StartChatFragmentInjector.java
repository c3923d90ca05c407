package com.brivarex.chat.fragments;

import com.brivarex.chat.helpers.NavigationEvent;
import io.reactivex.h.b_2;

/**
 * Assigns target.navEvents directly, so that field cannot become private in StartChatFragment.
 */
public final class StartChatFragmentInjector {
  public static void setStartChatSubject(StartChatFragment target, b_2<NavigationEvent> startChatSubject) {
    target.navEvents = startChatSubject;
  }
}
