/*
 * Provides ConversationDao by calling DatabaseModule.provideUserDao. get calls the static
 * provideConversationDao, which takes AppDatabase from its provider and hands it to the module,
 * rejecting a null result. The constructor and create only store the module and the provider, so
 * nothing is built until get is called.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.persistence.AppDatabase;
import com.brivarex.chat.persistence.ConversationDao;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies ConversationDao (the users table) through DatabaseModule.provideUserDao.
 */
public final class ConversationDaoFactory implements Factory<ConversationDao> {
  private final DatabaseModule component;

  private final Provider<AppDatabase> databaseProvider;

  public ConversationDaoFactory(DatabaseModule component, Provider<AppDatabase> databaseProvider) {
    this.component = component;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ConversationDao get() {
    return provideConversationDao(component, databaseProvider);
  }

  /**
   * The static equivalent of the constructor, which the component uses to build this factory.
   */
  public static ConversationDaoFactory create(DatabaseModule component,
      Provider<AppDatabase> databaseProvider) {
    return new ConversationDaoFactory(component, databaseProvider);
  }

  /**
   * Resolves the database on each call, so this factory caches no DAO.
   */
  public static ConversationDao provideConversationDao(DatabaseModule instance,
      Provider<AppDatabase> databaseProvider) {
    return proxyProvideConversationDao(instance, databaseProvider.get());
  }

  public static ConversationDao proxyProvideConversationDao(DatabaseModule instance,
      AppDatabase database) {
    // A null DAO throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideUserDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
