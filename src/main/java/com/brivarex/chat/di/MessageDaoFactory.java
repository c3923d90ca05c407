/*
 * Produces a MessageDao by calling DatabaseModule.provideDraftDao with an AppDatabase drawn from
 * the injected provider. get forwards to provideMessageDao, which resolves the database, and on to
 * proxyProvideMessageDao, which throws NullPointerException with the fixed message when the module
 * returns null.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.persistence.AppDatabase;
import com.brivarex.chat.persistence.MessageDao;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MessageDaoFactory implements Factory<MessageDao> {
  private final DatabaseModule component;

  private final Provider<AppDatabase> databaseProvider;

  public MessageDaoFactory(DatabaseModule component, Provider<AppDatabase> databaseProvider) {
    this.component = component;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MessageDao get() {
    return provideMessageDao(component, databaseProvider);
  }

  public static MessageDaoFactory create(DatabaseModule component,
      Provider<AppDatabase> databaseProvider) {
    return new MessageDaoFactory(component, databaseProvider);
  }

  public static MessageDao provideMessageDao(DatabaseModule instance,
      Provider<AppDatabase> databaseProvider) {
    return proxyProvideMessageDao(instance, databaseProvider.get());
  }

  public static MessageDao proxyProvideMessageDao(DatabaseModule instance, AppDatabase database) {
    // The DAO comes from provideDraftDao, while ChatDaoFactory uses the module's
    // provideMessageDao, so a change to either module method reaches a different factory.
    return Preconditions.checkNotNull(instance.provideDraftDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
