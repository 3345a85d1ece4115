package com.zalsatec.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;
import com.zalsatec.util.session.SessionManager;

import java.io.InputStream;

/**
 * Routes loads keyed by GlideUrl.class as InputStream through the OkHttp loader with the app session
 * client.
 */
public final class CloudOkHttpGlideModule extends com.bumptech.glide.module.LibraryGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

        // replace() registers the factory for this model and data pair, in place of the default loader.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoaderFactory());
    }

    public class OkHttpUrlLoaderFactory extends com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory {
        public OkHttpUrlLoaderFactory() {
            // Uses the shared client from SessionManager, so image requests use the same HTTP
            // client as the rest of the session.
            super(SessionManager.getHttpClient());
        }
    }
}
