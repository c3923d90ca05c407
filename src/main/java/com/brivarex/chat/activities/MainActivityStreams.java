/*
 * Stores a given NavigationRequest PublishProcessor directly into the target MainActivity's
 * navEvents field.
 */
package com.brivarex.chat.activities;

import com.brivarex.chat.helpers.NavigationRequest;

public final class MainActivityStreams {
  public static void setNavigationSubject(MainActivity target, io.reactivex.processors.PublishProcessor<NavigationRequest> arg) {
    target.navEvents = arg;
  }
}
