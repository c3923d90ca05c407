/*
 * Exposes the PublishProcessor<TransferEvent> that AppModule.provideConnectionProcessor returns,
 * routing get through provideReceiverEvent and proxyProvideReceiverEvent.
 */
package com.brivarex.chat.di;

import com.brivarex.chat.helpers.events.TransferEvent;

import com.brivarex.chat.di.Factory;
import dagger.internal.Preconditions;
import io.reactivex.processors.PublishProcessor;

public final class ReceiverEventFactory implements Factory<PublishProcessor<TransferEvent>> {
  private final AppModule component;

  public ReceiverEventFactory(AppModule component) {
    this.component = component;
  }

  @Override
  public PublishProcessor<TransferEvent> get() {
    return provideReceiverEvent(component);
  }

  public static ReceiverEventFactory create(AppModule component) {
    return new ReceiverEventFactory(component);
  }

  public static PublishProcessor<TransferEvent> provideReceiverEvent(AppModule instance) {
    return proxyProvideReceiverEvent(instance);
  }

  public static PublishProcessor<TransferEvent> proxyProvideReceiverEvent(AppModule instance) {
    // No instance is kept here, so the module decides whether every consumer gets the same
    // processor; a null return throws NullPointerException with the fixed message.
    return Preconditions.checkNotNull(instance.provideConnectionProcessor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
