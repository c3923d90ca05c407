/*
 * Writes the navigation request processor into an UpdateProfileFragment's navEvents field, so the
 * fragment publishes its navigation requests through a processor that the caller owns and shares.
 */
package com.brivarex.chat.fragments.setting;

import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets UpdateProfileFragment fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class UpdateProfileFragment_MembersInjector {
  public static void injectMembers(UpdateProfileFragment instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
