/*
 * Two static setters fill `ContactsViewModel`'s sticker repository and navigation stream. Each is
 * a single assignment that reads no other field, so they may run in either order.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.helpers.sticker.StickerRepository;

import io.reactivex.processors.PublishProcessor;

/**
 * Sets ContactsViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class ContactsViewModel_MembersInjector {
  public static void injectRepository(ContactsViewModel instance, StickerRepository repository) {
    instance.repository = repository;
  }

  public static void injectNavEvents(ContactsViewModel instance, PublishProcessor<NavigationRequest> navEvents) {
    instance.navEvents = navEvents;
  }
}
