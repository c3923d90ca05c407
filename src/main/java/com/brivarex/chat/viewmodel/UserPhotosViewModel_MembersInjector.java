/*
 * A single static setter stores the given API client in `UserPhotosViewModel`'s `api` field.
 */
package com.brivarex.chat.viewmodel;

import com.brivarex.chat.api.Api;

/**
 * Sets UserPhotosViewModel fields directly. Each argument is stored as given, null included, replacing
 * any earlier value.
 */
public final class UserPhotosViewModel_MembersInjector {
  public static void injectApi(UserPhotosViewModel instance, Api api) {
    instance.api = api;
  }
}
