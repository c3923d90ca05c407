/*
 * Gives a ChatsTabFragment its navigation-request processor by assigning navEvents, replacing any
 * earlier value without checks.
 */
package com.brivarex.chat.fragments;

import com.brivarex.chat.helpers.NavigationRequest;
import io.reactivex.processors.PublishProcessor;

public final class FragmentFieldInjector {
  public static void setFragmentSubject(ChatsTabFragment target, PublishProcessor<NavigationRequest> fragmentSubject) {
    target.navEvents = fragmentSubject;
  }
}
