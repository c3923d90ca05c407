/*
 * Gives a StartChatFragment its navigation-request processor by assigning navEvents, replacing any
 * earlier value without checks.
 */
package com.brivarex.chat.fragments;

import com.brivarex.chat.helpers.NavigationRequest;
import io.reactivex.processors.PublishProcessor;

public final class StartChatFragmentInjector {
  public static void setStartChatSubject(StartChatFragment target, PublishProcessor<NavigationRequest> startChatSubject) {
    target.navEvents = startChatSubject;
  }
}
