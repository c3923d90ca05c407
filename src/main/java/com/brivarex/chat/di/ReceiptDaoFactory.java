/*
 * Provides ReceiptDao by calling DatabaseModule.provideGroupDao. get goes through the static
 * provideReceiptDao, which takes AppDatabase from the provider, then proxyProvideReceiptDao, which
 * calls the module and refuses a null result. The constructor and create only keep the module and
 * the provider, so the database is first requested at get.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.persistence.AppDatabase;
import com.brivarex.chat.persistence.ReceiptDao;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies ReceiptDao (the relations table) through DatabaseModule.provideGroupDao.
 */
public final class ReceiptDaoFactory implements Factory<ReceiptDao> {
  private final DatabaseModule component;

  private final Provider<AppDatabase> databaseProvider;

  public ReceiptDaoFactory(DatabaseModule component, Provider<AppDatabase> databaseProvider) {
    this.component = component;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ReceiptDao get() {
    return provideReceiptDao(component, databaseProvider);
  }

  /**
   * Same as the constructor, in the static form the component calls.
   */
  public static ReceiptDaoFactory create(DatabaseModule component,
      Provider<AppDatabase> databaseProvider) {
    return new ReceiptDaoFactory(component, databaseProvider);
  }

  /**
   * Resolves the database on each call, so this factory caches no DAO.
   */
  public static ReceiptDao provideReceiptDao(DatabaseModule instance,
      Provider<AppDatabase> databaseProvider) {
    return proxyProvideReceiptDao(instance, databaseProvider.get());
  }

  public static ReceiptDao proxyProvideReceiptDao(DatabaseModule instance,
      AppDatabase database) {
    // A null DAO throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideGroupDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
