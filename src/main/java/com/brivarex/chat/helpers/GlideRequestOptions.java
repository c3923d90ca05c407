package com.brivarex.chat.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Named methods return GlideRequestOptions so calls chain without casts. Each single-letter
 * override only forwards to its named counterpart.
 */
@SuppressWarnings("unused")
public final class GlideRequestOptions extends RequestOptions implements Cloneable{

    /**
     * Overrides and named methods come in pairs. The override calls the named method, and the
     * named method must call super, not the override, or the pair recurses without end.
     */
    @Override
    public RequestOptions b(float multiplier) {
        return sizeMultiplier(multiplier);
    }

    public final GlideRequestOptions sizeMultiplier(float multiplier) {
        // The cast throws ClassCastException if the superclass call returns a plain RequestOptions
        // rather than a GlideRequestOptions.
        return (GlideRequestOptions) super.b(multiplier);
    }

    @Override
    public RequestOptions d(boolean flag) {
        return skipMemoryCache(flag);
    }

    public final GlideRequestOptions skipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.d(flag);
    }

    @Override
    public RequestOptions b(DiskCacheStrategy diskCacheStrategy) {
        return diskCacheStrategy(diskCacheStrategy);
    }

    public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.b(diskCacheStrategy);
    }

    @Override
    public RequestOptions b(Priority priority) {
        return priority(priority);
    }

    public final GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.b(priority);
    }

    @Override
    public RequestOptions b(Drawable drawable) {
        return placeholder(drawable);
    }

    public final GlideRequestOptions placeholder(Drawable drawable) {
        return (GlideRequestOptions) super.b(drawable);
    }

    @Override
    public RequestOptions f(int resourceId) {
        return placeholderId(resourceId);
    }

    public final GlideRequestOptions placeholderId(int resourceId) {
        return  (GlideRequestOptions) super.f(resourceId);
    }

    @Override
    public RequestOptions e(int resourceId) {
        return errorId(resourceId);
    }

    public final GlideRequestOptions errorId(int resourceId) {
        return  (GlideRequestOptions) super.e(resourceId);
    }

    @Override
    public RequestOptions c(boolean flag) {
        return onlyFromCache(flag);
    }

    public final GlideRequestOptions onlyFromCache(boolean flag) {
        return (GlideRequestOptions) super.c(flag);
    }

    @Override
    public RequestOptions b(int width, int height) {
        return sizeOverride(width, height);
    }

    public final GlideRequestOptions sizeOverride(int width, int height) {
        return (GlideRequestOptions) super.b(width, height);
    }

    @Override
    public RequestOptions d(int timeout) {
        return timeout(timeout);
    }

    public final GlideRequestOptions timeout(int timeout) {
        return (GlideRequestOptions) super.d(timeout);
    }

    @Override
    public RequestOptions b(Key transformation) {
        return transform(transformation);
    }

    public final GlideRequestOptions transform(Key transformation) {
        return (GlideRequestOptions) super.b(transformation);
    }

    @Override
    public RequestOptions p() {
        return copy();
    }

    public final GlideRequestOptions copy() {
        // copy goes through the same cast, so a copy must keep the GlideRequestOptions class.
        return (GlideRequestOptions) super.p();
    }

    @Override
    public <Y> RequestOptions b(Option<Y> key, Y value) {
        return set(key, value);
    }

    public final <Y> GlideRequestOptions set(Option<Y> key, Y value) {
        return (GlideRequestOptions) super.b(key, value);
    }

    @Override
    public RequestOptions b(Class<?> clazz) {
        return decode(clazz);
    }

    public final GlideRequestOptions decode(Class<?> clazz) {
        return (GlideRequestOptions) super.b(clazz);
    }

    /**
     * This override is declared apart from its named method, but it follows the same forwarding
     * rule.
     */
    @Override
    public RequestOptions b(DownsampleStrategy downsampleStrategy) {
        return downsample(downsampleStrategy);
    }

    @Override
    public RequestOptions o() {
        return dontTransform();
    }

    public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.b(strategy);
    }

    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.o();
    }

    @Override
    public RequestOptions n() {
        return centerCrop();
    }

    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.n();
    }

    @Override
    public RequestOptions m() {
        return fitCenter();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.m();
    }

    @Override
    public RequestOptions l() {
        return centerInside();
    }

    public final GlideRequestOptions  centerInside() {
        return (GlideRequestOptions) super.l();
    }

    @Override
    public RequestOptions k() {
        return circleCrop();
    }

    public final GlideRequestOptions  circleCrop() {
        return (GlideRequestOptions) super.k();
    }

    /**
     * A Transformation<Bitmap> argument resolves to this overload rather than the Key one, because
     * it is the more specific type.
     */
    @Override
    public RequestOptions b(Transformation<Bitmap> transformation) {
        return bitmapTransform(transformation);
    }

    public final GlideRequestOptions  bitmapTransform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.b(transformation);
    }

    @Override
    public RequestOptions b(RequestOptions other) {
        return apply(other);
    }

    /**
     * GlideRequestBuilder and GlideRequestManager use apply to wrap foreign options: a new
     * instance with the other options applied.
     */
    public final GlideRequestOptions  apply(RequestOptions other) {
        return (GlideRequestOptions) super.b(other);
    }

    @Override
    public RequestOptions j() {
        return optionalCenterInside();
    }

    public final GlideRequestOptions  optionalCenterInside() {
        return (GlideRequestOptions) super.j();
    }

    @Override
    public RequestOptions i() {
        return optionalFitCenter();
    }

    public final GlideRequestOptions  optionalFitCenter() {
        return (GlideRequestOptions) super.i();
    }

    /**
     * clone returns whatever copy() returns, after the same GlideRequestOptions cast.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
