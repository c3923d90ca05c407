/*
 * Produces a NotificationHelper by giving AppModule.provideAppHelper the App taken from the
 * injected provider. get calls provideServiceHelper, which resolves the App, then
 * proxyProvideServiceHelper, which throws NullPointerException with the fixed message if the
 * module returns null.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.App;
import com.brivarex.chat.helpers.NotificationHelper;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ServiceHelperFactory implements Factory<NotificationHelper> {
  private final AppModule component;

  private final Provider<App> appProvider;

  public ServiceHelperFactory(AppModule component, Provider<App> appProvider) {
    this.component = component;
    this.appProvider = appProvider;
  }

  @Override
  public NotificationHelper get() {
    return provideServiceHelper(component, appProvider);
  }

  public static ServiceHelperFactory create(AppModule component,
      Provider<App> appProvider) {
    return new ServiceHelperFactory(component, appProvider);
  }

  public static NotificationHelper provideServiceHelper(AppModule instance,
      Provider<App> appProvider) {
    // The App provider is asked once on every call, before the module runs; no helper is cached
    // between calls.
    return proxyProvideServiceHelper(instance, appProvider.get());
  }

  public static NotificationHelper proxyProvideServiceHelper(AppModule instance, App app) {
    return Preconditions.checkNotNull(instance.provideAppHelper(app), "Cannot return null from a non-@Nullable @Provides method");
  }
}
