package com.brivarex.chat.fragments;

import com.brivarex.chat.helpers.NavigationEvent;
import io.reactivex.h.b_2;

/**
 * Replaces target.navEvents with the given reference; null is stored as given.
 */
public final class SecondaryFragmentInjector {
  public static void setSecondarySubject(ContactSearchFragment target, b_2<NavigationEvent> secondarySubject) {
    target.navEvents = secondarySubject;
  }
}
