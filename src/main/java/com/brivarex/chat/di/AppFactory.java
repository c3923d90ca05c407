/*
 * Gives Factory.get access to an AppModule, routing each call through provideApp into
 * proxyProvideApp.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.App;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the App returned by AppModule.getApp, with no other inputs.
 */
public final class AppFactory implements Factory<App> {
  private final AppModule component;

  public AppFactory(AppModule component) {
    this.component = component;
  }

  @Override
  public App get() {
    return provideApp(component);
  }

  public static AppFactory create(AppModule component) {
    return new AppFactory(component);
  }

  public static App provideApp(AppModule instance) {
    return proxyProvideApp(instance);
  }

  public static App proxyProvideApp(AppModule instance) {
    // Calls getApp afresh on each request with no caching, and throws NullPointerException with
    // the fixed message if it returns null.
    return Preconditions.checkNotNull(instance.getApp(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
