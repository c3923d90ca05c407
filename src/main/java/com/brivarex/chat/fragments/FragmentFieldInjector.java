package com.brivarex.chat.fragments;

import com.brivarex.chat.helpers.NavigationEvent;
import io.reactivex.h.b_2;

/**
 * Writes target.navEvents directly, so that field must stay visible inside this package.
 */
public final class FragmentFieldInjector {
  public static void setFragmentSubject(ChatsTabFragment target, b_2<NavigationEvent> fragmentSubject) {
    target.navEvents = fragmentSubject;
  }
}
