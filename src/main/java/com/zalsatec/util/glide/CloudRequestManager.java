/*
 * Subclasses Glide's RequestManager so that builders created through as() are CloudRequestBuilder
 * instances and the default options it stores are CloudRequestOptions. asBitmap, asGif,
 * asDrawable, asFile and the load overloads call the superclass versions. Those versions reach
 * back through as(), which this class overrides, and the result is cast to the narrower builder
 * type.
 */
package com.zalsatec.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class CloudRequestManager extends RequestManager {
    @Override
    public RequestBuilder load(File file) {
        return loadFile(file);
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public RequestBuilder load(String file) {
        return loadString(file);
    }

    public CloudRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Builds the CloudRequestBuilder directly instead of asking the superclass, which is what lets
     * the casts in the methods below succeed.
     */
    public <ResourceType> CloudRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Passes the inherited fields glide and context, which the constructor hands to super.
        return new CloudRequestBuilder<>(glide, this, resourceClass, context);
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<Bitmap> asBitmap() {
        // super.asBitmap() starts from as(Bitmap.class), which dispatches to asType here, so the
        // returned builder is a CloudRequestBuilder.
        return (CloudRequestBuilder<Bitmap>) super.asBitmap();
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<GifDrawable> asGif() {
        return (CloudRequestBuilder<GifDrawable>) super.asGif();
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<Drawable> asDrawable() {
        return (CloudRequestBuilder<Drawable>) super.asDrawable();
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<Drawable> loadString(String file) {
        // Typed as Drawable because the superclass load starts from asDrawable(); for example,
        // load("a.png") goes through asDrawable(), then as(Drawable.class), then asType.
        return (CloudRequestBuilder<Drawable>) super.load(file);
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<Drawable> loadFile(File file) {
        return (CloudRequestBuilder<Drawable>) super.load(file);
    }

    @SuppressWarnings("unchecked")
    public CloudRequestBuilder<File> asFile() {
        return (CloudRequestBuilder<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(RequestOptions defaultOptions) {
        // Options that already have the cloud type are stored as they are; any other options are
        // copied onto a fresh CloudRequestOptions, so later option calls on the stored value keep
        // the cloud type.
        if (defaultOptions instanceof CloudRequestOptions) {
            super.setRequestOptions(defaultOptions);
        } else {
            super.setRequestOptions(new CloudRequestOptions().applyOptions(defaultOptions));
        }
    }
}
