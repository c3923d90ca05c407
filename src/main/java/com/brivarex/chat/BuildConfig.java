package com.brivarex.chat;

/**
 * The build constants that the Android Gradle plugin generates for a flavored build. This build has
 * no Gradle, so the class is kept here; the app is the "brivarex" flavor of the package it ships as.
 */
public final class BuildConfig {
    public static final String FLAVOR = "brivarex";
}
