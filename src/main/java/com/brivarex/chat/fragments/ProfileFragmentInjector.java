package com.brivarex.chat.fragments;

import com.brivarex.chat.helpers.NavigationEvent;
import io.reactivex.h.b_2;

/**
 * Sets target.navEvents with no null check, replacing any earlier reference.
 */
public final class ProfileFragmentInjector {
  public static void setProfileSubject(ProfileFragment target, b_2<NavigationEvent> profileSubject) {
    target.navEvents = profileSubject;
  }
}
