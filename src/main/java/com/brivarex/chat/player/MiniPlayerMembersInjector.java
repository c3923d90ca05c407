/*
 * Static setters that assign the navigation-request and player-event PublishProcessor streams onto
 * a MiniPlayer, one field per call, with no checks and no state of their own, so calls may come in
 * any order.
 */
package com.brivarex.chat.player;

import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.player.PlayerEvent;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets MiniPlayer fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * Sets the streams MiniPlayer reads.
 */
public final class MiniPlayerMembersInjector {
  public static void injectNavEvents(MiniPlayer instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  public static void injectPlayerEvents(MiniPlayer instance, PublishProcessor<PlayerEvent> playerEvents) {
    instance.playerEvents = playerEvents;
  }
}
