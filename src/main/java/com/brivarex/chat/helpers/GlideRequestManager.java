/*
 * Makes Glide hand out GlideRequestBuilder instead of a plain RequestBuilder. as creates the typed
 * builder, and the other overridden entry points delegate to RequestManager and cast, which works
 * because the base entry points build their requests through as. It also keeps the default request
 * options typed by wrapping any plain RequestOptions in GlideRequestOptions before storing them.
 * The casts in GlideHelper rely on Glide creating managers of this class.
 */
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
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * RequestManager subclass that hands out GlideRequestBuilder instances (what Glide's annotation
 * processor generates as GlideRequests).
 */
@SuppressWarnings("unused")
public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(
            @NonNull Glide glide, @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // RequestManager registers with the given lifecycle to start, pause and clear its requests
        // along with the owning screen.
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @NonNull
    @CheckResult
    public <ResourceType> GlideRequestBuilder<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // The one place this manager creates a builder; asBitmap, asGif, asDrawable, asFile,
        // downloadOnly and the load methods get theirs through it.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // The base method calls as(Bitmap.class) and then applies bitmap decode options, so the
        // result is a GlideRequestBuilder.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<GifDrawable> asGif() {
        // Requests whose source is not a GIF fail rather than fall back to a still image.
        return (GlideRequestBuilder<GifDrawable>) super.asGif();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder<Drawable>) super.load(bitmap);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<Drawable>) super.load(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        // Each load overload starts from asDrawable, so results are Drawables; a string may be a
        // URL, a file path or a content URI.
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@RawRes @DrawableRes @Nullable Integer id) {
        return (GlideRequestBuilder<Drawable>) super.load(id);
    }

    @Override
    @Deprecated
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable URL url) {
        return (GlideRequestBuilder<Drawable>) super.load(url);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable byte[] bytes) {
        return (GlideRequestBuilder<Drawable>) super.load(bytes);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable Object o) {
        return (GlideRequestBuilder<Drawable>) super.load(o);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<File> downloadOnly() {
        // downloadOnly, download and asFile yield a File for cached source data rather than a
        // decoded image.
        return (GlideRequestBuilder<File>) super.downloadOnly();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<File> download(@Nullable Object o) {
        return (GlideRequestBuilder<File>) super.download(o);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequestBuilder<File> asFile() {
        return (GlideRequestBuilder<File>) super.asFile();
    }

    // Options that are not GlideRequestOptions are wrapped before being stored.
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Wrapping copies the set options onto a fresh GlideRequestOptions through apply, so what
        // gets stored is a GlideRequestOptions whichever type the caller passed.
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }
}
