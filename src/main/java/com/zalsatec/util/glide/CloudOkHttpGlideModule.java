package com.zalsatec.util.glide;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.j;
import com.bumptech.glide.load.c.g;
import com.zalsatec.util.session.SessionManager;

import java.io.InputStream;

/**
 * Routes loads keyed by g.class as InputStream through the OkHttp loader with the app session
 * client.
 */
public final class CloudOkHttpGlideModule extends com.bumptech.glide.c.d {

    @Override
    public void a(Context context, e_2 glide, j registry) {

        // b() registers the factory for this model and data pair, in place of the default loader.
        registry.b(g.class, InputStream.class,
                new OkHttpUrlLoaderFactory());
    }

    public class OkHttpUrlLoaderFactory extends com.bumptech.glide.integration.okhttp3.c_2.a_2 {
        public OkHttpUrlLoaderFactory() {
            // Uses the shared client from SessionManager, so image requests use the same HTTP
            // client as the rest of the session.
            super(SessionManager.getHttpClient());
        }
    }
}
