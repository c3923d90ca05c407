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
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * RequestManager subclass that hands out GlideRequestBuilder instances.
 */
@SuppressWarnings("unused")
public class GlideRequestManager extends RequestManager {

    @Override
    public RequestBuilder<Drawable> b(Uri uri) {
        return load(uri);
    }

    @Override
    public RequestBuilder<Drawable> b(File file) {
        return load(file);
    }

    /**
     * The typed getters below cast superclass results to GlideRequestBuilder. Those casts fail
     * with ClassCastException if the superclass returns a builder that did not come from as.
     */
    @Override
    public <ResourceType> RequestBuilder<ResourceType> b(Class<ResourceType> resourceClass) {
        return as(resourceClass);
    }

    @Override
    public RequestBuilder<Drawable> b(Integer resourceId) {
        return load(resourceId);
    }

    @Override
    public RequestBuilder<Drawable> b(Object model) {
        return load(model);
    }

    @Override
    public RequestBuilder<Drawable> b(String string) {
        return load(string);
    }

    @Override
    public RequestBuilder<File> d() {
        return asFile();
    }

    @Override
    public RequestBuilder<Drawable> e() {
        return asDrawable();
    }

    @Override
    public RequestBuilder<Bitmap> f() {
        return asBitmap();
    }

    public GlideRequestManager(
            Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    public <ResourceType> GlideRequestBuilder<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // as is the one place here that constructs a GlideRequestBuilder directly, with this
        // manager as its RequestManager.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.f();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.e();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.b(string);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.b(uri);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.b(file);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.b(resourceId);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.b(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> asFile() {
        return (GlideRequestBuilder<File>) super.d();
    }

    // Options that are not GlideRequestOptions are wrapped before being stored.
    @Override
    protected void a(@NonNull RequestOptions toSet) {
        if (toSet instanceof GlideRequestOptions) {
            super.a(toSet);
        } else {
            // In this branch toSet itself is never handed to super; only the new
            // GlideRequestOptions built around it is.
            super.a(new GlideRequestOptions().apply(toSet));
        }
    }
}
