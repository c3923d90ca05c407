/*
 * One static method writes the given navigation PublishProcessor into the fragment's navEvents
 * field; it keeps no state and performs no checks.
 */
package com.brivarex.chat.fragments.setting;

import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets EditUserNameFragment fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class EditUserNameFragment_MembersInjector {
  public static void injectMembers(EditUserNameFragment instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
