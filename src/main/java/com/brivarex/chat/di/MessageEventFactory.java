/*
 * Exposes the PublishProcessor<ChatEvent> returned by AppModule.provideReadReceiptProcessor
 * through Factory.get, by way of provideMessageEvent and proxyProvideMessageEvent.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.helpers.events.ChatEvent;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import io.reactivex.processors.PublishProcessor;

public final class MessageEventFactory implements Factory<PublishProcessor<ChatEvent>> {
  private final AppModule component;

  public MessageEventFactory(AppModule component) {
    this.component = component;
  }

  @Override
  public PublishProcessor<ChatEvent> get() {
    return provideMessageEvent(component);
  }

  public static MessageEventFactory create(AppModule component) {
    return new MessageEventFactory(component);
  }

  public static PublishProcessor<ChatEvent> provideMessageEvent(AppModule instance) {
    return proxyProvideMessageEvent(instance);
  }

  public static PublishProcessor<ChatEvent> proxyProvideMessageEvent(AppModule instance) {
    // The module is consulted on every call and nothing is cached here, so whether consumers share
    // one processor rests on the module; a null return throws NullPointerException with the fixed
    // message.
    return Preconditions.checkNotNull(instance.provideReadReceiptProcessor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
