package com.zalsatec.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.e.g;
import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.manager.h;

import java.io.File;

/**
 * Overrides the manager factory methods so callers get CloudRequestBuilder instances and the
 * default options are always CloudRequestOptions.
 */
public class CloudRequestManager extends l {
    @Override
    public k a(File file) {
        return loadFile(file);
    }

    @Override
    public k a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public k a(String file) {
        return loadString(file);
    }

    @Override
    public k f() {
        return asBitmap();
    }

    @Override
    public k g() {
        return asGif();
    }

    @Override
    public k h() {
        return asDrawable();
    }

    @Override
    public k i() {
        return asFile();
    }

    public CloudRequestManager(e_2 glide, h lifecycle, com.bumptech.glide.manager.l treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public <ResourceType> CloudRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Passes the inherited fields a and b, which the constructor hands to super as glide and
        // context.
        return new CloudRequestBuilder<>(a, this, resourceClass, b);
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<Bitmap> asBitmap() {
        // The unchecked casts rely on the superclass building each request through asType, which
        // is overridden here.
        return (CloudRequestBuilder<Bitmap>) super.f();
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<com.bumptech.glide.load.d.e.c_2> asGif() {
        return (CloudRequestBuilder<com.bumptech.glide.load.d.e.c_2>) super.g();
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<Drawable> asDrawable() {
        return (CloudRequestBuilder<Drawable>) super.h();
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<Drawable> loadString(String file) {
        return (CloudRequestBuilder<Drawable>) super.a(file);
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<Drawable> loadFile(File file) {
        return (CloudRequestBuilder<Drawable>) super.a(file);
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<File> asFile() {
        return (CloudRequestBuilder<File>) super.i();
    }

    @Override
    protected void a(g defaultOptions) {
        if (defaultOptions instanceof CloudRequestOptions) {
            super.a(defaultOptions);
        } else {
            // Wraps foreign options by applying them onto a fresh CloudRequestOptions instead of
            // casting them.
            super.a(new CloudRequestOptions().applyOptions(defaultOptions));
        }
    }
}
