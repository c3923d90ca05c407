/*
 * Static setters fill `ContactViewModel2`'s two DAOs, API client, current-user holder and chat
 * event stream. Each method writes exactly one field and reads nothing, so the calls are
 * independent and any order leaves the same state.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.events.ChatEvent;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.ReceiptDao;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets ContactViewModel2 fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The ReceiptDao is stored as relationDao and the ChatEvent stream as socketServiceEvents.
 */
public final class ContactViewModel2_MembersInjector {
  public static void injectReceiptDao(ContactViewModel2 instance, ReceiptDao relationDao) {
    instance.relationDao = relationDao;
  }

  /**
   * The `ConversationDao` parameter lands in the field `userDao`, so match this setter by its
   * parameter type, not by the DAO's name.
   */
  public static void injectUserDao(ContactViewModel2 instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectApi(ContactViewModel2 instance, Api api) {
    instance.api = api;
  }

  public static void injectUser(ContactViewModel2 instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }

  /**
   * The processor reference is stored, not a copy, so the view model sees whatever the caller's
   * processor emits.
   */
  public static void injectMediaEvents(ContactViewModel2 instance, PublishProcessor<ChatEvent> socketServiceEvents) {
    instance.socketServiceEvents = socketServiceEvents;
  }
}
