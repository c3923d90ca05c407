/*
 * Static setters that fill ContactService2's Api, ConversationDao and ReceiptDao fields, one field
 * per call. They keep no state and check nothing, so they can run in any order.
 */
package com.brivarex.chat.services;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.persistence.ConversationDao;
import com.brivarex.chat.persistence.ReceiptDao;

/**
 * Sets ContactService2 fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 * The ReceiptDao is stored as relationDao.
 */
public final class ContactService2_MembersInjector {
  public static void injectApi(ContactService2 instance, Api api) {
    instance.api = api;
  }

  public static void injectUserDao(ContactService2 instance, ConversationDao userDao) {
    instance.userDao = userDao;
  }

  public static void injectReceiptDao(ContactService2 instance, ReceiptDao relationDao) {
    instance.relationDao = relationDao;
  }
}
