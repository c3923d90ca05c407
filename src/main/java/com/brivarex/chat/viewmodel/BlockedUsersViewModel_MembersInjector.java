/*
 * Fills BlockedUsersViewModel's API client and navigation processor, one field per method. If the
 * navEvents instance is shared with ChatViewModel, both view models' NavigationRequests travel on
 * one stream.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets BlockedUsersViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class BlockedUsersViewModel_MembersInjector {
  public static void injectApi(BlockedUsersViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectNavEvents(BlockedUsersViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
