/*
 * Its single static method takes a ChannelInfoFragment and stores the given navigation
 * PublishProcessor in that fragment's navEvents field, holding no state of its own.
 */
package com.brivarex.chat.fragments.groupchannel.detail;

import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets ChannelInfoFragment fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * Sets the navigation stream of ChannelInfoFragment.
 */
public final class ChannelDetailMembersInjector {
  public static void injectMembers(ChannelInfoFragment instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
