/*
 * Gives UploadService its API client, messages DAO and two event processors, one field per method
 * and in any order. ChatViewModel enqueues pending media and location messages with UploadService.
 * It then follows transferEvents for its own thread, swapping in the event's copy of the message
 * for that row. messageEvents is the same stream ChatViewModel publishes its SENT text messages
 * on.
 */
package com.brivarex.chat.services;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.helpers.events.MessageWrapper;
import com.brivarex.chat.helpers.events.TransferEvent;
import com.brivarex.chat.persistence.ThreadMessageDao;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets UploadService fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The ThreadMessageDao is stored as messageDao and the MessageWrapper stream as messageEvents.
 */
public final class UploadService_MembersInjector {
  public static void injectApi(UploadService instance, Api api) {
    instance.api = api;
  }

  public static void injectChatDao(UploadService instance, ThreadMessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectTransferEvents(UploadService instance, PublishProcessor<TransferEvent> transferEvents) {
    instance.transferEvents = transferEvents;
  }

  public static void injectSocketEvents(UploadService instance, PublishProcessor<MessageWrapper> messageEvents) {
    instance.messageEvents = messageEvents;
  }
}
