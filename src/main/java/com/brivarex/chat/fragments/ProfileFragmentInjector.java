/*
 * Gives a ProfileFragment its navigation-request processor by assigning navEvents, replacing any
 * earlier value without checks.
 */
package com.brivarex.chat.fragments;

import com.brivarex.chat.helpers.NavigationRequest;
import io.reactivex.processors.PublishProcessor;

public final class ProfileFragmentInjector {
  public static void setProfileSubject(ProfileFragment target, PublishProcessor<NavigationRequest> profileSubject) {
    target.navEvents = profileSubject;
  }
}
