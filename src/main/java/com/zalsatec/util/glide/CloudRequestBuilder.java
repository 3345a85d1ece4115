package com.zalsatec.util.glide;

import android.content.Context;

import com.bumptech.glide.e.f;
import com.bumptech.glide.e.g;
import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

import java.io.File;

/**
 * Short-named overrides call named methods that cast the superclass result back to
 * CloudRequestBuilder, so chaining keeps this type.
 */
public class CloudRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {
    @Override
    public k a(f thumbnail) {
        return applyThumbnail(thumbnail);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone() and b() both go through copyBuilder(), so the two copy paths stay the same.
        return copyBuilder();
    }

    @Override
    public k a(g options) {
        return applyOptions(options);
    }

    @Override
    public k a(File model) {
        return loadFile(model);
    }

    @Override
    public k a(Integer model) {
        return loadInteger(model);
    }

    @Override
    public k a(Object model) {
        return loadObject(model);
    }

    @Override
    public k a(String model) {
        return loadString(model);
    }

    @Override
    public k b() {
        return copyBuilder();
    }

    /**
     * Package-private, so only code in this package, such as CloudRequestManager.asType, builds
     * instances.
     */
    CloudRequestBuilder(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public CloudRequestBuilder<TranscodeType> applyOptions(g options) {
        // The casts assume the superclass returns this builder or a copy of this class; any other
        // type fails at runtime.
        return (CloudRequestBuilder<TranscodeType>) super.a(options);
    }

    public CloudRequestBuilder<TranscodeType> applyThumbnail(f<TranscodeType> thumbnail) {
        return (CloudRequestBuilder<TranscodeType>) super.a(thumbnail);
    }

    public CloudRequestBuilder<TranscodeType> loadObject(Object model) {
        return (CloudRequestBuilder<TranscodeType>) super.a(model);
    }

    public CloudRequestBuilder<TranscodeType> loadString(String model) {
        return (CloudRequestBuilder<TranscodeType>) super.a(model);
    }

    public CloudRequestBuilder<TranscodeType> loadFile(File model) {
        return (CloudRequestBuilder<TranscodeType>) super.a(model);
    }

    public CloudRequestBuilder<TranscodeType> loadInteger(Integer model) {
        return (CloudRequestBuilder<TranscodeType>) super.a(model);
    }

    public CloudRequestBuilder<TranscodeType> copyBuilder() {
        return (CloudRequestBuilder<TranscodeType>) super.b();
    }
}
