package com.brivarex.chat;

import com.google.gson.f;

public final class GsonInjector {
  /**
   * Overwrites the Gson field on target with arg; the last call wins.
   */
  public static void setGson(App target, f arg) {
    target.gsonInstance = arg;
  }
}
