/*
 * Static setters that write a WalletViewModel's API client, user holder and navigation processor
 * straight into its fields. The calls are independent, so the order does not matter.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets WalletViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class WalletViewModel_MembersInjector {
  public static void injectApi(WalletViewModel instance, Api api) {
    instance.api = api;
  }

  public static void injectUser(WalletViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  /**
   * Only the reference to the processor is stored, so the view model and every other holder of
   * that processor publish to and receive one shared stream of NavigationRequest values.
   */
  public static void injectNavEvents(WalletViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
