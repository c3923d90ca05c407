package com.brivarex.chat.di;

import com.brivarex.chat.player.VoicePlayer;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the VoicePlayer returned by AppModule.provideAudioController.
 */
public final class PlayerControllerFactory implements Factory<VoicePlayer> {
  private AppModule component;

  @Override
  public VoicePlayer get() {
    return providePlayerController(component);
  }

  public static VoicePlayer providePlayerController(AppModule instance) {
    return proxyProvidePlayerController(instance);
  }

  /**
   * A null from the module throws NullPointerException with this message.
   */
  public static VoicePlayer proxyProvidePlayerController(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideAudioController(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
