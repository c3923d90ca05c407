/*
 * Returns Glide's request manager for a Context, FragmentActivity or Fragment already cast to
 * GlideRequestManager, so callers can chain the typed GlideRequestBuilder methods. Each cast
 * throws ClassCastException unless Glide is set up to create GlideRequestManager instances.
 */
package com.brivarex.chat.helpers;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {

    /**
     * @see Glide#with(Context)
     */
    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }

    /**
     * @see Glide#with(FragmentActivity)
     */
    public static GlideRequestManager with(FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }

    /**
     * @see Glide#with(Fragment)
     */
    public static GlideRequestManager with(Fragment fragment) {
        return (GlideRequestManager) Glide.with(fragment);
    }
}
