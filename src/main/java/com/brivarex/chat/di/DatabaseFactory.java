/*
 * Hands out the AppDatabase from DatabaseModule.getDatabase through Factory.get, going from get to
 * provideDatabase to proxyProvideDatabase.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.persistence.AppDatabase;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;

public final class DatabaseFactory implements Factory<AppDatabase> {
  private final DatabaseModule component;

  public DatabaseFactory(DatabaseModule component) {
    this.component = component;
  }

  @Override
  public AppDatabase get() {
    return provideDatabase(component);
  }

  public static DatabaseFactory create(DatabaseModule component) {
    return new DatabaseFactory(component);
  }

  public static AppDatabase provideDatabase(DatabaseModule instance) {
    return proxyProvideDatabase(instance);
  }

  public static AppDatabase proxyProvideDatabase(DatabaseModule instance) {
    // The module is called on every request with no caching here, and a null result throws
    // NullPointerException with the fixed message.
    return Preconditions.checkNotNull(instance.getDatabase(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
