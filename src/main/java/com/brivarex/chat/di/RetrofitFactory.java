/*
 * Builds a Retrofit by passing an App, a CurrentUserHolder and a Gson, each taken from its own
 * provider, to NetworkModule.provideRetrofit. get forwards to provideRetrofit, which resolves all
 * three providers, then to proxyProvideRetrofit, which throws NullPointerException with the fixed
 * message if the module returns null. No result is stored, so each get goes through the module
 * again.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.App;
import com.brivarex.chat.entities.CurrentUserHolder;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

public final class RetrofitFactory implements Factory<Retrofit> {
  private final NetworkModule component;

  private final Provider<App> appProvider;

  private final Provider<CurrentUserHolder> userHolderProvider;

  private final Provider<com.google.gson.Gson> gsonProvider;

  public RetrofitFactory(NetworkModule component, Provider<App> appProvider,
      Provider<CurrentUserHolder> userHolderProvider, Provider<com.google.gson.Gson> gsonProvider) {
    this.component = component;
    this.appProvider = appProvider;
    this.userHolderProvider = userHolderProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(component, appProvider, userHolderProvider, gsonProvider);
  }

  public static RetrofitFactory create(NetworkModule component, Provider<App> appProvider,
      Provider<CurrentUserHolder> userHolderProvider, Provider<com.google.gson.Gson> gsonProvider) {
    return new RetrofitFactory(component, appProvider, userHolderProvider, gsonProvider);
  }

  public static Retrofit provideRetrofit(NetworkModule instance, Provider<App> appProvider,
      Provider<CurrentUserHolder> userHolderProvider, Provider<com.google.gson.Gson> gsonProvider) {
    // Arguments are evaluated left to right, so the providers are asked in the order App, user
    // holder, Gson; if one throws, the later ones are not called.
    return proxyProvideRetrofit(instance, appProvider.get(), userHolderProvider.get(), gsonProvider.get());
  }

  public static Retrofit proxyProvideRetrofit(NetworkModule instance, App app,
      CurrentUserHolder userHolder, com.google.gson.Gson gson) {
    return Preconditions.checkNotNull(instance.provideRetrofit(app, userHolder, gson), "Cannot return null from a non-@Nullable @Provides method");
  }
}
