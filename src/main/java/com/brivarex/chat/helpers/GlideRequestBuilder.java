package com.brivarex.chat.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * RequestBuilder subclass whose load, apply and option methods return GlideRequestBuilder. The
 * single-letter overrides forward to the named methods, which call super directly so that no call
 * loops back.
 */
@SuppressWarnings("unused")
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    @Override
    public RequestBuilder<TranscodeType> b(Bitmap bitmap) {
        return load(bitmap);
    }

    @Override
    public RequestBuilder<TranscodeType> b(Uri uri) {
        return load(uri);
    }

    @Override
    public RequestBuilder<TranscodeType> b(RequestOptions options) {
        return apply(options);
    }

    @Override
    public RequestBuilder<TranscodeType> b(File file) {
        return load(file);
    }

    @Override
    public RequestBuilder<TranscodeType> b(Integer resourceId) {
        return load(resourceId);
    }

    @Override
    public RequestBuilder<TranscodeType> b(Object model) {
        return load(model);
    }

    @Override
    public RequestBuilder<TranscodeType> b(String string) {
        return load(string);
    }

    @Override
    public RequestBuilder<TranscodeType> c() {
        return downloadOnly();
    }

    /**
     * Package-private, so instances are created only from this package, as GlideRequestManager.as
     * does.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // If d() already yields GlideRequestOptions, the typed method is called on it. Otherwise a
        // new GlideRequestOptions is built from b first, so existing settings carry over before
        // the placeholder is added.
        if (d() instanceof GlideRequestOptions) {
           b = ((GlideRequestOptions) d()).placeholder(drawable);
        } else {
           b = new GlideRequestOptions().apply(b).placeholder(drawable);
        }
        // Returns this builder after replacing b, so every reference to the builder sees the
        // change.
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> placeholderId(@Nullable @DrawableRes int resourceId) {
        if (d() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) d()).placeholderId(resourceId);
        } else {
            b = new GlideRequestOptions().apply(b).placeholderId(resourceId);
        }
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> errorId(@Nullable int resourceId) {
        if (d() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) d()).errorId(resourceId);
        } else {
            b = new GlideRequestOptions().apply(b).errorId(resourceId);
        }
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> sizeOverride(int width, int height) {
        // Width and height pass through unchanged, with no range checking here.
        if (d() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) d()).sizeOverride(width, height);
        } else {
            b = new GlideRequestOptions().apply(b).sizeOverride(width, height);
        }
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> timeout(int timeoutMs) {
        if (d() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) d()).timeout(timeoutMs);
        } else {
            b = new GlideRequestOptions().apply(b).timeout(timeoutMs);
        }
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> centerCrop() {
        if (d() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) d()).centerCrop();
        } else {
            b = new GlideRequestOptions().apply(b).centerCrop();
        }
        return this;
    }

    /**
     * The cast holds only while super.b returns a GlideRequestBuilder. A plain RequestBuilder
     * would throw ClassCastException.
     */
    public GlideRequestBuilder<TranscodeType> apply(RequestOptions options) {
        return (GlideRequestBuilder<TranscodeType>) super.b(options);
    }

    /**
     * Chosen only when the argument's static type matches none of the more specific load
     * overloads.
     */
    public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.b(model);
    }

    public GlideRequestBuilder<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder<TranscodeType>) super.b(bitmap);
    }

    public GlideRequestBuilder<TranscodeType> load(@Nullable String string) {
        return (GlideRequestBuilder<TranscodeType>) super.b(string);
    }

    public GlideRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.b(uri);
    }

    public GlideRequestBuilder<TranscodeType> load(@Nullable File file) {
        return (GlideRequestBuilder<TranscodeType>) super.b(file);
    }

    public GlideRequestBuilder<TranscodeType> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.b(resourceId);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> downloadOnly() {
        return (GlideRequestBuilder<TranscodeType>) super.c();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return downloadOnly();
    }
}
