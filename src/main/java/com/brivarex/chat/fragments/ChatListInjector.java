/*
 * Fills a RecentChatsFragment's fields through static setters, one field per call, with no null
 * checks. The calls touch separate fields, so their order does not matter.
 */
package com.brivarex.chat.fragments;

import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.helpers.NavigationRequest;
import com.brivarex.chat.persistence.ConversationDao;
import io.reactivex.processors.PublishProcessor;

public final class ChatListInjector {
  /**
   * The DAO is stored in the field userDao, whatever the parameter name suggests.
   */
  public static void setChatRepository(RecentChatsFragment target, ConversationDao chatRepository) {
    target.userDao = chatRepository;
  }

  public static void setChatSubject(RecentChatsFragment target, PublishProcessor<NavigationRequest> chatSubject) {
    target.navEvents = chatSubject;
  }

  public static void setSelectedChat(RecentChatsFragment target, CurrentUserHolder userInfo) {
    target.userSession = userInfo;
  }
}
