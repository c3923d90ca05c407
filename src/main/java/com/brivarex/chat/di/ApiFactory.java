/*
 * Supplies Api instances by handing a Retrofit, taken from the injected provider, to
 * NetworkModule.provideApi. get forwards to the static provideApi, which resolves the Retrofit and
 * passes it to proxyProvideApi. There, a null from the module becomes a NullPointerException
 * carrying the fixed message.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.api.Api;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

public final class ApiFactory implements Factory<Api> {
  private final NetworkModule component;

  private final Provider<Retrofit> retrofitProvider;

  public ApiFactory(NetworkModule component, Provider<Retrofit> retrofitProvider) {
    this.component = component;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public Api get() {
    // Nothing is cached, so every call asks the provider and the module again.
    return provideApi(component, retrofitProvider);
  }

  public static ApiFactory create(NetworkModule component,
      Provider<Retrofit> retrofitProvider) {
    return new ApiFactory(component, retrofitProvider);
  }

  public static Api provideApi(NetworkModule instance,
      Provider<Retrofit> retrofitProvider) {
    return proxyProvideApi(instance, retrofitProvider.get());
  }

  public static Api proxyProvideApi(NetworkModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.provideApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
