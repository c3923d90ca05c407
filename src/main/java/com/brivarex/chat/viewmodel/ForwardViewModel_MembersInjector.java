/*
 * Three static setters fill `ForwardViewModel`'s navigation stream, message DAO and current-user
 * holder. Each writes one field with no dependency on the others, so any call order leaves the
 * same state.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.persistence.MessageDao;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets ForwardViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The MessageDao is stored as conversationDao.
 */
public final class ForwardViewModel_MembersInjector {
  /**
   * The processor reference itself is stored, so events the view model emits go to the same stream
   * the caller supplied.
   */
  public static void injectNavEvents(ForwardViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }

  public static void injectMessageDao(ForwardViewModel instance, MessageDao conversationDao) {
    instance.conversationDao = conversationDao;
  }

  public static void injectUser(ForwardViewModel instance, CurrentUserHolder userSession) {
    instance.userSession = userSession;
  }
}
