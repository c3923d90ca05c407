/*
 * Sets a SuperuserFragment's navigation processor, Api and user holder through three static
 * setters. Each setter writes one field as given, null included, so they can run in any order.
 */
package com.brivarex.chat.fragments;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import io.reactivex.processors.PublishProcessor;

public final class SuperuserFragmentInjector {
  public static void setSuperuserSubject(SuperuserFragment target, PublishProcessor<NavigationRequest> superuserSubject) {
    target.navEvents = superuserSubject;
  }

  public static void setSuperuserApi(SuperuserFragment target, Api superuserApi) {
    target.api = superuserApi;
  }

  /**
   * The holder goes into userSession, whatever the parameter name says.
   */
  public static void setSuperuserChat(SuperuserFragment target, CurrentUserHolder superuserChat) {
    target.userSession = superuserChat;
  }
}
