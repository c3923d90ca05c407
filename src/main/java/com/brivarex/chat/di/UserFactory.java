/*
 * Produces a CurrentUserHolder by passing a ConversationDao, taken from the injected provider, to
 * AppModule.provideUserSession. get flows through provideUser, which resolves the DAO, into
 * proxyProvideUser, which throws NullPointerException with the fixed message if the module returns
 * null.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.entities.CurrentUserHolder;
import com.brivarex.chat.persistence.ConversationDao;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserFactory implements Factory<CurrentUserHolder> {
  private final AppModule component;

  private final Provider<ConversationDao> userDaoProvider;

  public UserFactory(AppModule component, Provider<ConversationDao> userDaoProvider) {
    this.component = component;
    this.userDaoProvider = userDaoProvider;
  }

  @Override
  public CurrentUserHolder get() {
    return provideUser(component, userDaoProvider);
  }

  public static UserFactory create(AppModule component,
      Provider<ConversationDao> userDaoProvider) {
    return new UserFactory(component, userDaoProvider);
  }

  public static CurrentUserHolder provideUser(AppModule instance,
      Provider<ConversationDao> userDaoProvider) {
    // The DAO provider is queried once per call and before the module, so a failure there stops
    // the call before provideUserSession runs.
    return proxyProvideUser(instance, userDaoProvider.get());
  }

  public static CurrentUserHolder proxyProvideUser(AppModule instance, ConversationDao userDao) {
    return Preconditions.checkNotNull(instance.provideUserSession(userDao), "Cannot return null from a non-@Nullable @Provides method");
  }
}
