/*
 * Exposes the PublishProcessor<MessageWrapper> that AppModule.provideMessageProcessor returns
 * through Factory.get, by way of provideChatEvent and proxyProvideChatEvent.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.helpers.events.MessageWrapper;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import io.reactivex.processors.PublishProcessor;

public final class ChatEventFactory implements Factory<PublishProcessor<MessageWrapper>> {
  private final AppModule component;

  public ChatEventFactory(AppModule component) {
    this.component = component;
  }

  @Override
  public PublishProcessor<MessageWrapper> get() {
    return provideChatEvent(component);
  }

  public static ChatEventFactory create(AppModule component) {
    return new ChatEventFactory(component);
  }

  public static PublishProcessor<MessageWrapper> provideChatEvent(AppModule instance) {
    return proxyProvideChatEvent(instance);
  }

  public static PublishProcessor<MessageWrapper> proxyProvideChatEvent(AppModule instance) {
    // Nothing is stored here, so whether subscribers share one processor depends entirely on what
    // the module returns each time; a null return throws NullPointerException with the fixed
    // message.
    return Preconditions.checkNotNull(instance.provideMessageProcessor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
