/*
 * Produces a ThreadMessageDao by calling DatabaseModule.provideMessageDao with an AppDatabase
 * obtained from the injected provider. The chain runs from get to provideChatDao, which fetches
 * the database, and then to proxyProvideChatDao, which rejects a null DAO with a
 * NullPointerException carrying the fixed message.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.persistence.AppDatabase;
import com.brivarex.chat.persistence.ThreadMessageDao;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ChatDaoFactory implements Factory<ThreadMessageDao> {
  private final DatabaseModule component;

  private final Provider<AppDatabase> databaseProvider;

  public ChatDaoFactory(DatabaseModule component, Provider<AppDatabase> databaseProvider) {
    this.component = component;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ThreadMessageDao get() {
    return provideChatDao(component, databaseProvider);
  }

  public static ChatDaoFactory create(DatabaseModule component,
      Provider<AppDatabase> databaseProvider) {
    return new ChatDaoFactory(component, databaseProvider);
  }

  public static ThreadMessageDao provideChatDao(DatabaseModule instance,
      Provider<AppDatabase> databaseProvider) {
    // Whether repeated calls see the same AppDatabase depends on the provider passed in, since
    // this class stores no result.
    return proxyProvideChatDao(instance, databaseProvider.get());
  }

  public static ThreadMessageDao proxyProvideChatDao(DatabaseModule instance,
      AppDatabase database) {
    return Preconditions.checkNotNull(instance.provideMessageDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
