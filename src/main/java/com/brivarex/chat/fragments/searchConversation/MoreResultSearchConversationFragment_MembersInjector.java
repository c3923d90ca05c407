/*
 * One static method hands MoreResultSearchConversationFragment its navigation PublishProcessor by
 * writing navEvents, with no state of its own and no checks.
 */
package com.brivarex.chat.fragments.searchConversation;

import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets MoreResultSearchConversationFragment fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class MoreResultSearchConversationFragment_MembersInjector {
  public static void injectMembers(MoreResultSearchConversationFragment instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
