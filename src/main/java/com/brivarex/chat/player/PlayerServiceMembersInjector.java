/*
 * Static setters that put the player event stream, the transfer event stream and the message DAO
 * onto a PlayerService. Each writes one field and keeps no state, so they can run in any order,
 * and a repeated call simply overwrites the earlier value.
 */
package com.brivarex.chat.player;

import com.brivarex.chat.helpers.events.TransferEvent;
import com.brivarex.chat.persistence.ThreadMessageDao;
import com.brivarex.chat.player.PlayerEvent;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets PlayerService fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The ThreadMessageDao is stored as messageDao.
 */
public final class PlayerServiceMembersInjector {
  public static void injectPlayerEvents(PlayerService instance, PublishProcessor<PlayerEvent> playerEvents) {
    instance.playerEvents = playerEvents;
  }

  public static void injectChatDao(PlayerService instance, ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectTransferEvents(PlayerService instance, PublishProcessor<TransferEvent> transferEvents) {
    instance.transferEvents = transferEvents;
  }
}
