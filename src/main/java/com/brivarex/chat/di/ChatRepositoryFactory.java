/*
 * Builds a StickerRepository by passing a MediaDao and an Api, each taken from its own provider,
 * to AppModule.provideStickerRepository. get runs through provideChatRepository, which resolves
 * both providers, into proxyProvideChatRepository, which throws NullPointerException with the
 * fixed message if the module returns null.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.api.Api;
import com.brivarex.chat.helpers.sticker.StickerRepository;
import com.brivarex.chat.persistence.MediaDao;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ChatRepositoryFactory implements Factory<StickerRepository> {
  private final AppModule component;

  private final Provider<MediaDao> localStoreProvider;

  private final Provider<Api> apiProvider;

  public ChatRepositoryFactory(AppModule component, Provider<MediaDao> localStoreProvider,
      Provider<Api> apiProvider) {
    this.component = component;
    this.localStoreProvider = localStoreProvider;
    this.apiProvider = apiProvider;
  }

  public static ChatRepositoryFactory create(AppModule component,
      Provider<MediaDao> localStoreProvider, Provider<Api> apiProvider) {
    return new ChatRepositoryFactory(component, localStoreProvider, apiProvider);
  }

  @Override
  public StickerRepository get() {
    return provideChatRepository(component, localStoreProvider, apiProvider);
  }

  public static StickerRepository provideChatRepository(AppModule instance,
      Provider<MediaDao> localStoreProvider, Provider<Api> apiProvider) {
    // Java evaluates these arguments left to right, so the MediaDao provider is asked before the
    // Api provider, and if it throws, the Api provider is never called.
    return proxyProvideChatRepository(instance, localStoreProvider.get(), apiProvider.get());
  }

  public static StickerRepository proxyProvideChatRepository(AppModule instance,
      MediaDao localStore, Api api) {
    return Preconditions.checkNotNull(instance.provideStickerRepository(localStore, api), "Cannot return null from a non-@Nullable @Provides method");
  }
}
