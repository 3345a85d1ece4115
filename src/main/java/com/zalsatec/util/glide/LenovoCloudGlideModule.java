package com.zalsatec.util.glide;

import android.content.Context;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.b.b.f;

/**
 * Registers one extra component with the registry it is handed; it adds nothing to the Glide setup
 * beyond that.
 */
public final class LenovoCloudGlideModule extends com.bumptech.glide.c.a_2 {
    @Override
    public void a(Context context, f_2 registry) {
        registry.a(new f(context));
    }
}
