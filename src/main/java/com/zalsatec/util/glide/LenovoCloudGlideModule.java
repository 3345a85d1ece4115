package com.zalsatec.util.glide;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;

/**
 * Sets the disk cache on the Glide builder it is handed; it adds nothing to the Glide setup
 * beyond that.
 */
public final class LenovoCloudGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder registry) {
        registry.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context));
    }
}
