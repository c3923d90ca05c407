/*
 * Exposes the PublishProcessor<TargetRef> returned by AppModule.provideTypingProcessor through
 * Factory.get, via provideStateEvent and proxyProvideStateEvent.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.helpers.events.TargetRef;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import io.reactivex.processors.PublishProcessor;

public final class StateEventFactory implements Factory<PublishProcessor<TargetRef>> {
  private final AppModule component;

  public StateEventFactory(AppModule component) {
    this.component = component;
  }

  @Override
  public PublishProcessor<TargetRef> get() {
    return provideStateEvent(component);
  }

  public static StateEventFactory create(AppModule component) {
    return new StateEventFactory(component);
  }

  public static PublishProcessor<TargetRef> provideStateEvent(AppModule instance) {
    return proxyProvideStateEvent(instance);
  }

  public static PublishProcessor<TargetRef> proxyProvideStateEvent(AppModule instance) {
    // Each call asks the module again, so a single shared processor exists only if the module
    // returns one; a null return throws NullPointerException with the fixed message.
    return Preconditions.checkNotNull(instance.provideTypingProcessor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
