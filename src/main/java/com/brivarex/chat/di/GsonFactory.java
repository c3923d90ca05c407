/*
 * Supplies a Gson from NetworkModule.provideGson, taking no inputs besides the module; get passes
 * through provideGson to proxyProvideGson.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory<com.google.gson.Gson> {
  private final NetworkModule component;

  public GsonFactory(NetworkModule component) {
    this.component = component;
  }

  @Override
  public com.google.gson.Gson get() {
    return provideGson(component);
  }

  public static GsonFactory create(NetworkModule component) {
    return new GsonFactory(component);
  }

  public static com.google.gson.Gson provideGson(NetworkModule instance) {
    return proxyProvideGson(instance);
  }

  public static com.google.gson.Gson proxyProvideGson(NetworkModule instance) {
    // Each call reaches the module again, and a null Gson throws NullPointerException with the
    // fixed message.
    return Preconditions.checkNotNull(instance.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
