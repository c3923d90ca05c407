/*
 * Two static setters fill `SettingsViewModel2`'s API client and navigation stream. Each is a plain
 * field write with no link to the other, so they can run in either order.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets SettingsViewModel2 fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class SettingsViewModel2_MembersInjector {
  public static void injectApi(SettingsViewModel2 instance, Api api) {
    instance.api = api;
  }

  public static void injectNavEvents(SettingsViewModel2 instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
