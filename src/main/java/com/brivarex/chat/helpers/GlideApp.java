/*
 * Static front door to Glide. get returns the Glide singleton, and each with overload asks Glide
 * for the RequestManager tied to that context, activity, fragment or view, then casts it so
 * callers get GlideRequestManager's typed request methods. The private constructor leaves only the
 * static calls.
 */
package com.brivarex.chat.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * The app's Glide entry point (what Glide's annotation processor generates for the app's
 * AppGlideModule). Its RequestManagers are GlideRequestManagers, built by
 * com.bumptech.glide.GeneratedRequestManagerFactory.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static Glide get(@NonNull Context context) {
        return Glide.get(context);
    }

    @NonNull
    public static GlideRequestManager with(@NonNull Context context) {
        // The cast holds only while Glide's request manager factory builds GlideRequestManager
        // instances. Any other manager would throw ClassCastException here.
        return (GlideRequestManager) Glide.with(context);
    }

    @NonNull
    public static GlideRequestManager with(@NonNull Activity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }

    @NonNull
    public static GlideRequestManager with(@NonNull FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }

    @NonNull
    public static GlideRequestManager with(@NonNull Fragment fragment) {
        // Requests started through this manager follow the fragment's lifecycle, so they pause and
        // clear with the fragment rather than with its activity.
        return (GlideRequestManager) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequestManager with(@NonNull View view) {
        // Glide looks up the fragment or activity that hosts the view and returns that one's
        // manager.
        return (GlideRequestManager) Glide.with(view);
    }
}
