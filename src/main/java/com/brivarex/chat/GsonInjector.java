/*
 * Writes a given Gson instance straight into the target App's gsonInstance field.
 */
package com.brivarex.chat;

import com.google.gson.Gson;

public final class GsonInjector {
  public static void setGson(App target, Gson arg) {
    target.gsonInstance = arg;
  }
}
