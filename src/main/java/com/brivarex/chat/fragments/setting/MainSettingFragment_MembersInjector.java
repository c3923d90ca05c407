/*
 * Its single static method stores the given navigation PublishProcessor in MainSettingFragment's
 * navEvents field, keeping no state and checking nothing.
 */
package com.brivarex.chat.fragments.setting;

import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets MainSettingFragment fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class MainSettingFragment_MembersInjector {
  public static void injectMembers(MainSettingFragment instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
