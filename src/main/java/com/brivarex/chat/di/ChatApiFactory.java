/*
 * Produces ChatApi instances from a NetworkModule and a Retrofit provider. get calls the static
 * provideChatApi, which takes one Retrofit from the provider and passes it to proxyProvideChatApi.
 * That step calls NetworkModule.provideChatApi and throws NullPointerException with the fixed
 * message if the module returns null.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.api.ChatApi;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

public final class ChatApiFactory implements Factory<ChatApi> {
  private final NetworkModule component;

  private final Provider<Retrofit> retrofitProvider;

  public ChatApiFactory(NetworkModule component, Provider<Retrofit> retrofitProvider) {
    this.component = component;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatApi get() {
    return provideChatApi(component, retrofitProvider);
  }

  public static ChatApiFactory create(NetworkModule component,
      Provider<Retrofit> retrofitProvider) {
    return new ChatApiFactory(component, retrofitProvider);
  }

  public static ChatApi provideChatApi(NetworkModule instance,
      Provider<Retrofit> retrofitProvider) {
    // The provider is queried once per call, before the module runs; nothing is kept between
    // calls.
    return proxyProvideChatApi(instance, retrofitProvider.get());
  }

  public static ChatApi proxyProvideChatApi(NetworkModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.provideChatApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
