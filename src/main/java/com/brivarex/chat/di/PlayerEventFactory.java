/*
 * Exposes the PublishProcessor<PlayerEvent> from AppModule.provideAudioEventProcessor through
 * Factory.get, passing through providePlayerEvent and proxyProvidePlayerEvent.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.player.PlayerEvent;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import io.reactivex.processors.PublishProcessor;

public final class PlayerEventFactory implements Factory<PublishProcessor<PlayerEvent>> {
  private final AppModule component;

  public PlayerEventFactory(AppModule component) {
    this.component = component;
  }

  @Override
  public PublishProcessor<PlayerEvent> get() {
    return providePlayerEvent(component);
  }

  public static PlayerEventFactory create(AppModule component) {
    return new PlayerEventFactory(component);
  }

  public static PublishProcessor<PlayerEvent> providePlayerEvent(AppModule instance) {
    return proxyProvidePlayerEvent(instance);
  }

  public static PublishProcessor<PlayerEvent> proxyProvidePlayerEvent(AppModule instance) {
    // Nothing is stored here, so whether publishers and subscribers meet on the same processor
    // depends on what the module returns each time; a null return throws NullPointerException with
    // the fixed message.
    return Preconditions.checkNotNull(instance.provideAudioEventProcessor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
