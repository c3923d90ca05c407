/*
 * Provides MediaDao from DatabaseModule.provideStickerDao. get takes AppDatabase from the stored
 * provider and passes it to the module through the static methods. A null DAO is rejected.
 * Building the factory through create or the constructor only stores its two inputs, and the DAO
 * is asked for on each get.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.persistence.AppDatabase;
import com.brivarex.chat.persistence.MediaDao;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies MediaDao (sticker packs and stickers) through DatabaseModule.provideStickerDao.
 */
public final class MediaDaoFactory implements Factory<MediaDao> {
  private final DatabaseModule component;

  private final Provider<AppDatabase> databaseProvider;

  public MediaDaoFactory(DatabaseModule component, Provider<AppDatabase> databaseProvider) {
    this.component = component;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MediaDao get() {
    return provideMediaDao(component, databaseProvider);
  }

  /**
   * Static counterpart of the constructor, used by the component.
   */
  public static MediaDaoFactory create(DatabaseModule component,
      Provider<AppDatabase> databaseProvider) {
    return new MediaDaoFactory(component, databaseProvider);
  }

  /**
   * Resolves the database on each call, so this factory caches no DAO.
   */
  public static MediaDao provideMediaDao(DatabaseModule instance,
      Provider<AppDatabase> databaseProvider) {
    return proxyProvideMediaDao(instance, databaseProvider.get());
  }

  public static MediaDao proxyProvideMediaDao(DatabaseModule instance,
      AppDatabase database) {
    // A null DAO throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideStickerDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
