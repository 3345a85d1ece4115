package com.zalsatec.util.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.e.g;
import com.bumptech.glide.i;
import com.bumptech.glide.load.d.a.j;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;

/**
 * Every short-named override sends its call to a named method that calls the same-named superclass
 * method and casts the result back, so chained calls keep the CloudRequestOptions type.
 */
public final class CloudRequestOptions extends g implements Cloneable {
    @Override
    public g a() {
        // Goes through self(), which calls super.a(), so the inherited behaviour is unchanged.
        return self();
    }

    @Override
    public g a(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public g a(int overrideWidth) {
        return setOverrideWidth(overrideWidth);
    }

    @Override
    public g a(g other) {
        return applyOptions(other);
    }

    @Override
    public g a(i priority) {
        return setPriority(priority);
    }

    @Override
    public g a(j strategy) {
        return setDownsample(strategy);
    }

    @Override
    public g a(h option, Object value) {
        return setOption(option, value);
    }

    @Override
    public g a(l transformation) {
        return setBitmapTransformation(transformation);
    }

    @Override
    public g b(int resourceId) {
        return setPlaceholderRes(resourceId);
    }

    @Override
    public g b(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public g b(com.bumptech.glide.load.b.i strategy) {
        return setDiskCacheStrategy(strategy);
    }

    @Override
    public g b(com.bumptech.glide.load.g transformation) {
        return setTransformation(transformation);
    }

    @Override
    public g b(Class resourceClass) {
        return setResourceClass(resourceClass);
    }

    @Override
    public g b(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public g c(boolean onlyRetrieve) {
        return setOnlyRetrieveFromCache(onlyRetrieve);
    }

    /**
     * Returns super.a() through self() instead of a field-by-field Object.clone copy, so cloning
     * follows the base options class.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return self();
    }

    @Override
    public g d() {
        return fitCenterOptions();
    }

    @Override
    public g e() {
        return centerCropOptions();
    }

    @Override
    public g f() {
        return circleCropOptions();
    }

    @Override
    public g g() {
        return noAnimationOptions();
    }

    @Override
    public g h() {
        return noTransformationOptions();
    }

    final public CloudRequestOptions sizeMultiplier(float value) {
        // Each cast below assumes the superclass returns this same object; if it ever returned a
        // plain g, the cast would throw ClassCastException.
        return (CloudRequestOptions) super.a(value);
    }

    final public CloudRequestOptions skipMemoryCache(boolean skip) {
        return (CloudRequestOptions) super.b(skip);
    }

    final public CloudRequestOptions setDiskCacheStrategy(com.bumptech.glide.load.b.i diskCacheStrategy) {
        return (CloudRequestOptions) super.b(diskCacheStrategy);
    }

    final public CloudRequestOptions setPriority(i priority) {
        return (CloudRequestOptions) super.a(priority);
    }

    final public CloudRequestOptions setOverrideWidth(int width) {
        return (CloudRequestOptions) super.a(width);
    }

    final public CloudRequestOptions setPlaceholderRes(int placeholderRes) {
        return (CloudRequestOptions) super.b(placeholderRes);
    }

    final public CloudRequestOptions setOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (CloudRequestOptions) super.c(onlyRetrieveFromCache);
    }

    final public CloudRequestOptions overrideSize(int width, int height) {
        return (CloudRequestOptions) super.b(width, height);
    }

    final public CloudRequestOptions setTransformation(com.bumptech.glide.load.g transformation) {
        return (CloudRequestOptions) super.b(transformation);
    }

    final public CloudRequestOptions self() {
        return (CloudRequestOptions) super.a();
    }

    /**
     * The generic signature ties the value type to the option type, which the raw override above
     * cannot check.
     */
    final public <T> CloudRequestOptions setOption(h<T> option, T value) {
        return (CloudRequestOptions) super.a(option, value);
    }

    final public CloudRequestOptions setResourceClass(Class<?> resourceClass) {
        return (CloudRequestOptions) super.b(resourceClass);
    }

    final public CloudRequestOptions setDownsample(j strategy) {
        return (CloudRequestOptions) super.a(strategy);
    }

    final public CloudRequestOptions fitCenterOptions() {
        return (CloudRequestOptions) super.d();
    }

    final public CloudRequestOptions centerCropOptions() {
        return (CloudRequestOptions) super.e();
    }

    final public CloudRequestOptions circleCropOptions() {
        return (CloudRequestOptions) super.f();
    }

    final public CloudRequestOptions setBitmapTransformation(l<Bitmap> transformation) {
        return (CloudRequestOptions) super.a(transformation);
    }

    /**
     * Used by CloudRequestManager to copy foreign default options into a CloudRequestOptions
     * instance.
     */
    final public CloudRequestOptions applyOptions(g other) {
        return (CloudRequestOptions) super.a(other);
    }

    final public CloudRequestOptions noAnimationOptions() {
        return (CloudRequestOptions) super.g();
    }

    final public CloudRequestOptions noTransformationOptions() {
        return (CloudRequestOptions) super.h();
    }
}
