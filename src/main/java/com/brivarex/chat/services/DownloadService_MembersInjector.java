/*
 * Static setters that assign the transfer event stream and the message DAO onto a DownloadService.
 * Each call writes exactly one field, and a repeated call overwrites it.
 */
package com.brivarex.chat.services;

import com.brivarex.chat.helpers.events.TransferEvent;
import com.brivarex.chat.persistence.ThreadMessageDao;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets DownloadService fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The ThreadMessageDao is stored as messageDao.
 */
public final class DownloadService_MembersInjector {
  public static void injectTransferEvents(DownloadService instance, PublishProcessor<TransferEvent> transferEvents) {
    instance.transferEvents = transferEvents;
  }

  public static void injectChatDao(DownloadService instance, ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }
}
