/*
 * Its single static method stores the given navigation PublishProcessor in the navEvents field of
 * MainFriendFinderFragment, keeping no state and checking nothing.
 */
package com.brivarex.chat.fragments.friendfinder;

import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets MainFriendFinderFragment fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class MainFriendFinderFragment_MembersInjector {
  public static void injectMembers(MainFriendFinderFragment instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
