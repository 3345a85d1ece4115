/*
 * Subclasses Glide's RequestOptions so that option chains keep the CloudRequestOptions type. Every
 * overridden public option method forwards to a final, differently named method. That method calls
 * the superclass version through super and casts the result back, so forwarding never loops into
 * the overrides. CloudRequestManager relies on this type when it converts plain default options.
 */
package com.zalsatec.util.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class CloudRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public RequestOptions override(int overrideWidth) {
        return setOverrideWidth(overrideWidth);
    }

    @Override
    public RequestOptions apply(BaseRequestOptions other) {
        return applyOptions(other);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy strategy) {
        return setDownsample(strategy);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        return setOption(option, value);
    }

    @Override
    public RequestOptions transform(Transformation transformation) {
        return setBitmapTransformation(transformation);
    }

    @Override
    public RequestOptions placeholder(int resourceId) {
        return setPlaceholderRes(resourceId);
    }

    @Override
    public RequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return setDiskCacheStrategy(strategy);
    }

    /**
     * The key is forwarded unchanged to Glide's signature, which makes it part of the cache key,
     * so a new key keeps cached results apart.
     */
    @Override
    public RequestOptions signature(Key transformation) {
        return setTransformation(transformation);
    }

    /**
     * Forwards the class that the decoder should produce to the superclass decode.
     */
    @Override
    public RequestOptions decode(Class resourceClass) {
        return setResourceClass(resourceClass);
    }

    @Override
    public RequestOptions onlyRetrieveFromCache(boolean onlyRetrieve) {
        return setOnlyRetrieveFromCache(onlyRetrieve);
    }

    /**
     * Returns super.clone() through self(), so cloning follows the base options class.
     */
    @Override
    public RequestOptions clone() {
        return self();
    }

    @Override
    public RequestOptions fitCenter() {
        return fitCenterOptions();
    }

    @Override
    public RequestOptions centerCrop() {
        return centerCropOptions();
    }

    @Override
    public RequestOptions circleCrop() {
        return circleCropOptions();
    }

    @Override
    public RequestOptions dontAnimate() {
        return noAnimationOptions();
    }

    @Override
    public RequestOptions dontTransform() {
        return noTransformationOptions();
    }

    final public CloudRequestOptions sizeMultiplier(float value) {
        // Each cast below assumes the superclass returns this same object; if it ever returned a
        // plain RequestOptions, the cast would throw ClassCastException.
        return (CloudRequestOptions) super.sizeMultiplier(value);
    }

    final public CloudRequestOptions skipMemoryCache(boolean skip) {
        return (CloudRequestOptions) super.skipMemoryCache(skip);
    }

    final public CloudRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CloudRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    final public CloudRequestOptions setPriority(Priority priority) {
        return (CloudRequestOptions) super.priority(priority);
    }

    /**
     * Calls the one-argument override, which sets width and height to the same value:
     * setOverrideWidth(200) requests 200 by 200, the same as overrideSize(200, 200).
     */
    final public CloudRequestOptions setOverrideWidth(int width) {
        return (CloudRequestOptions) super.override(width);
    }

    final public CloudRequestOptions setPlaceholderRes(int placeholderRes) {
        return (CloudRequestOptions) super.placeholder(placeholderRes);
    }

    final public CloudRequestOptions setOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (CloudRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    final public CloudRequestOptions overrideSize(int width, int height) {
        return (CloudRequestOptions) super.override(width, height);
    }

    final public CloudRequestOptions setTransformation(Key transformation) {
        return (CloudRequestOptions) super.signature(transformation);
    }

    /**
     * Returns a copy, not this object: super.clone() makes a new options instance of the same
     * runtime class, and clone() above hands that copy out.
     */
    final public CloudRequestOptions self() {
        return (CloudRequestOptions) super.clone();
    }

    /**
     * The generic signature ties the value type to the option; the raw set override above passes
     * any Object through without that check.
     */
    final public <T> CloudRequestOptions setOption(Option<T> option, T value) {
        return (CloudRequestOptions) super.set(option, value);
    }

    /**
     * Takes any class, including a wildcard one, and hands it to the superclass decode.
     */
    final public CloudRequestOptions setResourceClass(Class<?> resourceClass) {
        return (CloudRequestOptions) super.decode(resourceClass);
    }

    final public CloudRequestOptions setDownsample(DownsampleStrategy strategy) {
        return (CloudRequestOptions) super.downsample(strategy);
    }

    final public CloudRequestOptions fitCenterOptions() {
        return (CloudRequestOptions) super.fitCenter();
    }

    final public CloudRequestOptions centerCropOptions() {
        return (CloudRequestOptions) super.centerCrop();
    }

    final public CloudRequestOptions circleCropOptions() {
        return (CloudRequestOptions) super.circleCrop();
    }

    /**
     * Accepts only Bitmap transformations, while the raw transform override passes whatever
     * Transformation it receives.
     */
    final public CloudRequestOptions setBitmapTransformation(Transformation<Bitmap> transformation) {
        return (CloudRequestOptions) super.transform(transformation);
    }

    /**
     * Copies the values set on the other options over this instance; CloudRequestManager calls it
     * on a fresh instance to convert plain default options.
     */
    final public CloudRequestOptions applyOptions(BaseRequestOptions<?> other) {
        return (CloudRequestOptions) super.apply(other);
    }

    final public CloudRequestOptions noAnimationOptions() {
        return (CloudRequestOptions) super.dontAnimate();
    }

    final public CloudRequestOptions noTransformationOptions() {
        // Forwards to the superclass dontTransform and keeps the cloud type for further chaining.
        return (CloudRequestOptions) super.dontTransform();
    }
}
