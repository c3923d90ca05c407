/*
 * Gives a ContactSearchFragment its navigation-request processor by assigning navEvents, replacing
 * any earlier value without checks.
 */
package com.brivarex.chat.fragments;

import com.brivarex.chat.helpers.NavigationRequest;
import io.reactivex.processors.PublishProcessor;

public final class SecondaryFragmentInjector {
  public static void setSecondarySubject(ContactSearchFragment target, PublishProcessor<NavigationRequest> secondarySubject) {
    target.navEvents = secondarySubject;
  }
}
