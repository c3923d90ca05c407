/*
 * Exposes the PublishProcessor<NavigationRequest> from AppModule.provideNotificationProcessor
 * through Factory.get, routed via provideSyncEvent and proxyProvideSyncEvent.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.helpers.NavigationRequest;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import io.reactivex.processors.PublishProcessor;

public final class SyncEventFactory implements Factory<PublishProcessor<NavigationRequest>> {
  private final AppModule component;

  public SyncEventFactory(AppModule component) {
    this.component = component;
  }

  @Override
  public PublishProcessor<NavigationRequest> get() {
    return provideSyncEvent(component);
  }

  public static SyncEventFactory create(AppModule component) {
    return new SyncEventFactory(component);
  }

  public static PublishProcessor<NavigationRequest> provideSyncEvent(AppModule instance) {
    return proxyProvideSyncEvent(instance);
  }

  public static PublishProcessor<NavigationRequest> proxyProvideSyncEvent(AppModule instance) {
    // Nothing is cached, so whether all consumers see the same processor depends on what the
    // module returns; a null result throws NullPointerException with the fixed message.
    return Preconditions.checkNotNull(instance.provideNotificationProcessor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
