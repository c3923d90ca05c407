/*
 * Supplies a WaveVoicePlayer from AppModule.provideAudioState, with get running through
 * providePlayerService to proxyProvidePlayerService.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.player.WaveVoicePlayer;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;

public final class PlayerServiceFactory implements Factory<WaveVoicePlayer> {
  private final AppModule component;

  public PlayerServiceFactory(AppModule component) {
    this.component = component;
  }

  public static PlayerServiceFactory create(AppModule component) {
    return new PlayerServiceFactory(component);
  }

  @Override
  public WaveVoicePlayer get() {
    return providePlayerService(component);
  }

  public static WaveVoicePlayer providePlayerService(AppModule instance) {
    return proxyProvidePlayerService(instance);
  }

  public static WaveVoicePlayer proxyProvidePlayerService(AppModule instance) {
    // The module is asked anew on each call; if it returns null, NullPointerException with the
    // fixed message is thrown instead of passing null on.
    return Preconditions.checkNotNull(instance.provideAudioState(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
