/*
 * Supplies a VoicePlayer from AppModule.provideAudioController, with get routed through
 * providePlayerController to proxyProvidePlayerController.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.player.VoicePlayer;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;

public final class PlayerControllerFactory implements Factory<VoicePlayer> {
  private final AppModule component;

  public PlayerControllerFactory(AppModule component) {
    this.component = component;
  }

  public static PlayerControllerFactory create(AppModule component) {
    return new PlayerControllerFactory(component);
  }

  @Override
  public VoicePlayer get() {
    return providePlayerController(component);
  }

  public static VoicePlayer providePlayerController(AppModule instance) {
    return proxyProvidePlayerController(instance);
  }

  public static VoicePlayer proxyProvidePlayerController(AppModule instance) {
    // Called again on every request, so whether callers share one player depends on the module; a
    // null player throws NullPointerException with the fixed message.
    return Preconditions.checkNotNull(instance.provideAudioController(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
