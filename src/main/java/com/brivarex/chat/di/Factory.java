package com.brivarex.chat.di;

/**
 * The factory type of this component's providers: dagger's own Factory (a javax.inject.Provider
 * that DoubleCheck can wrap) under the name the factories here implement.
 */
public interface Factory<T> extends dagger.internal.Factory<T> {
}
