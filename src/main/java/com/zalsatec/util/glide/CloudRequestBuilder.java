/*
 * Subclasses Glide's RequestBuilder so that chained calls keep the CloudRequestBuilder type. Each
 * overridden listener, clone, apply and load method forwards to a named variant. That variant
 * calls the superclass version through super and casts the result back, so forwarding never loops
 * back into the overrides. Instances come from CloudRequestManager.asType, which passes itself as
 * the request manager.
 */
package com.zalsatec.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class CloudRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    @Override
    public RequestBuilder listener(RequestListener thumbnail) {
        return applyThumbnail(thumbnail);
    }

    @Override
    public RequestBuilder clone() {
        // Relies on super.clone() producing an object of this runtime class, so the copy can be
        // cast back to CloudRequestBuilder.
        return copyBuilder();
    }

    @Override
    public RequestBuilder apply(BaseRequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestBuilder load(File model) {
        return loadFile(model);
    }

    @Override
    public RequestBuilder load(Integer model) {
        return loadInteger(model);
    }

    @Override
    public RequestBuilder load(Object model) {
        return loadObject(model);
    }

    @Override
    public RequestBuilder load(String model) {
        return loadString(model);
    }

    /**
     * Package-private: CloudRequestManager in this package creates the builders, and the transcode
     * class it passes fixes TranscodeType.
     */
    CloudRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public CloudRequestBuilder<TranscodeType> applyOptions(BaseRequestOptions<?> options) {
        // The cast holds only while the superclass returns this object or a copy of its class; the
        // same applies to every cast below.
        return (CloudRequestBuilder<TranscodeType>) super.apply(options);
    }

    public CloudRequestBuilder<TranscodeType> applyThumbnail(RequestListener<TranscodeType> thumbnail) {
        return (CloudRequestBuilder<TranscodeType>) super.listener(thumbnail);
    }

    public CloudRequestBuilder<TranscodeType> loadObject(Object model) {
        return (CloudRequestBuilder<TranscodeType>) super.load(model);
    }

    public CloudRequestBuilder<TranscodeType> loadString(String model) {
        return (CloudRequestBuilder<TranscodeType>) super.load(model);
    }

    public CloudRequestBuilder<TranscodeType> loadFile(File model) {
        return (CloudRequestBuilder<TranscodeType>) super.load(model);
    }

    public CloudRequestBuilder<TranscodeType> loadInteger(Integer model) {
        return (CloudRequestBuilder<TranscodeType>) super.load(model);
    }

    public CloudRequestBuilder<TranscodeType> copyBuilder() {
        return (CloudRequestBuilder<TranscodeType>) super.clone();
    }
}
